/*
 * Keeps one chronology per zone in a concurrent cache. Each is built by wrapping el3.h0 for the
 * zone in mc4.f0, with a lower limit made from a d82 of 1, 1, 1, 0, 0, 0, 0. Y rewires the fields
 * of sa1.a. Equality and hashing go by zone alone, and the UTC instance is made when the class
 * loads.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public final class BuddhistChronology extends sa1 {
   /**
    * One era object, shared as fields.I by every chronology that runs the body of Y.
    */
   public static final h82 ERA_FIELD;
   /**
    * Keyed by zone after null has become s82.n(); the values are always the limited wrappers,
    * never the unlimited base.
    */
   public static final ConcurrentHashMap cCache;
   public static final BuddhistChronology INSTANCE_UTC;

   public static BuddhistChronology getInstance(s82 zone) {
      if (zone == null) {
         zone = s82.n();
      }

      BuddhistChronology chronology = (BuddhistChronology)cCache.get(zone);
      if (chronology == null) {
         BuddhistChronology base = new BuddhistChronology(el3.h0(zone, null), null);
         d82 lowerLimit = new d82(1, 1, 1, 0, 0, 0, 0, base);
         BuddhistChronology limited = new BuddhistChronology(mc4.f0(base, lowerLimit, null), "");
         // putIfAbsent settles a race: if another thread stored a chronology for this zone first,
         // that one is returned and this one is dropped, so each zone keeps one instance.
         chronology = (BuddhistChronology)cCache.putIfAbsent(zone, limited);
         if (chronology == null) {
            chronology = limited;
         }
      }

      return chronology;
   }

   public BuddhistChronology(ev1 base, Object param) {
      super(base, param);
   }

   @Override
   public ev1 S() {
      return INSTANCE_UTC;
   }

   @Override
   public ev1 T(s82 zone) {
      if (zone == null) {
         zone = s82.n();
      }

      // Reference comparison only; a distinct zone object falls through to getInstance.
      if (zone == this.q()) {
         return this;
      }

      return getInstance(zone);
   }

   @Override
   public void Y(sa1.a fields) {
      // The rewiring runs only when a0() returns null; otherwise the fields stay as they are.
      if (this.a0() == null) {
         fields.l = or7.q(sk2.c());
         h82 previousE = fields.E;
         yh5 offsetE = (yh5)(fields.E = new yh5(new ov6(this, previousE), 543));
         fields.F = new pc2(offsetE, fields.l, i82.G());
         h82 previousB = fields.B;
         fields.B = new yh5(new ov6(this, previousB), 543);
         yh5 offsetF = new yh5(fields.F, 99);
         // k is read from the new H field here, and the B remainder built below needs it, so this
         // order must hold.
         fields.k = (fields.H = new bi2(offsetF, fields.l, i82.a(), 100)).p();
         va6 remainderH = new va6((bi2)fields.H);
         fields.G = new yh5(remainderH, i82.F(), 1);
         va6 remainderB = new va6(fields.B, fields.k, i82.D(), 100);
         fields.C = new yh5(remainderB, i82.D(), 1);
         fields.I = ERA_FIELD;
      }

   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other instanceof BuddhistChronology) {
         sa1 chronology = (BuddhistChronology)other;
         return this.q().equals(chronology.q());
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // A constant plus the zone hash, so chronologies that are equal by zone get the same hash.
      return 499287079 + this.q().hashCode();
   }

   @Override
   public String toString() {
      s82 zone = this.q();
      return zone != null ? "BuddhistChronology[" + zone.q() + ']' : "BuddhistChronology";
   }

   static {
      ERA_FIELD = new yf1("BE");
      cCache = new ConcurrentHashMap<>();
      // This must stay after cCache is created, since getInstance reads the cache.
      INSTANCE_UTC = getInstance(s82.b);
   }
}
