/*
 * Defines named reference ellipsoids, each a semi-major axis and flattening passed on to
 * EllipsoidBase, and keeps them in a shared registry keyed by name. The three-argument constructor
 * always registers the new instance and the four-argument one registers it only when producer is
 * true, so the public constants and the unnamed instances in the static block all land in the
 * registry while the class initialises. fromName resolves a name against that registry and falls
 * back to WGS84.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public class Ellipsoid extends EllipsoidBase {

    /**
     * Constructors fill this map while the class initialises. It must be declared above the
     * constants because static fields initialise in source order, and a null registry would make
     * the first constructor's put fail. Keys are exact names; a second put under the same name
     * replaces the earlier instance but keeps its original place in iteration order.
     */
    public static Map registry = new LinkedHashMap<>();

    public static final Ellipsoid WGS84            = new Ellipsoid("WGS 84",                          6.378137E06,    0.0033528106647474805);

    public static final Ellipsoid AIRY_1830        = new Ellipsoid("Airy 1830",                       6.377563396E06, 0.0033408506414970775);
    public static final Ellipsoid MODIFIED_AIRY    = new Ellipsoid("Modified Airy",                   6.377340189E06, 0.0033408506314519227);
    public static final Ellipsoid CLARKE_1880      = new Ellipsoid("Clarke 1880",                     6.378249145E06, 0.003407561378699334);
    public static final Ellipsoid BESSEL_1841      = new Ellipsoid("Bessel 1841",                     6.377397155E06, 0.003342773178822566);
    public static final Ellipsoid GRS_80           = new Ellipsoid("GRS 80",                          6.378137E06,    0.003352810681182319);
    public static final Ellipsoid AUSTRALIAN_NATIONAL = new Ellipsoid("Australian National",           6.37816E06,     0.0033528918995903035);
    public static final Ellipsoid INTERNATIONAL_1924 = new Ellipsoid("International 1924",            6.378388E06,    0.003367003367003367);

    public final String ellipsoidName;
    private final double semiMajor;
    private final double flattening;

    // Further ellipsoids are only reachable through the registry.
    static {
        // Each constructor registers its instance, so dropping the reference is enough. Lookups
        // must match the name exactly, including the trailing space in the Mercury entry.
        new Ellipsoid("Bessel 1841 (Namibia)", 6.377484E06, 0.003342773182174806);
        new Ellipsoid("Clarke 1866", 6.3782064E06, 0.0033900753040885176);
        new Ellipsoid("Everest 1830 (India)", 6.377276345E06, 0.003324449296662885);
        new Ellipsoid("Fischer 1960 (Mercury) ", 6.378166E06, 0.003352329869259135);
        new Ellipsoid("Fischer 1968", 6.37815E06, 0.003352329869259135);
        new Ellipsoid("GRS 1967", 6.37816E06, 0.0033529237132999506);
        new Ellipsoid("Helmert 1906", 6.3782E06, 0.003352329869259135);
        new Ellipsoid("Hough 1960", 6.37827E06, 0.003367003367003367);
        new Ellipsoid("Krassovsky 1940", 6.378245E06, 0.003352329869259135);
        // This uses the same name as MODIFIED_AIRY, so after this line fromName("Modified Airy")
        // returns this instance rather than the constant, although both hold the same values.
        new Ellipsoid("Modified Airy", 6.377340189E06, 0.0033408506314519227);
        new Ellipsoid("Everest 1964 (Malaysia, Singapore)", 6.377304E06, 0.003324449296662885);
        new Ellipsoid("Modified Fischer 1960", 6.378155E06, 0.003352329869259135);
        new Ellipsoid("South American 1969", 6.37816E06, 0.003352891869237217);
        new Ellipsoid("WGS 60", 6.378165E06, 0.003352329869259135);
        new Ellipsoid("WGS 66", 6.378145E06, 0.003352891890596796);
        new Ellipsoid("WGS 72", 6.378135E06, 0.003352779469905087);
        new Ellipsoid("Everest 1856 (India)", 6.377301243E06, 0.003324449354383378);
        new Ellipsoid("Everest (Pakistan)", 6.377309613E06, 0.0033242924189823926);
        new Ellipsoid("Indonesian 1974", 6.37816E06, 0.003352925608639525);
        new Ellipsoid("Everest 1830 (1967 Definition)", 6.377298556E06, 0.003324449296662885);
    }

    /**
     * Never returns null. A null name is treated as the empty string, and any name not in the
     * registry, including that one, gives WGS84. The lookup is case-sensitive.
     */
    public static Ellipsoid fromName(String name){
        if(name == null)
            name = "";
        if(registry == null)
            registry = new LinkedHashMap<>();
        Ellipsoid ell = (Ellipsoid) registry.get(name);
        if(ell == null)
            ell = WGS84;
        return ell;
    }


    /**
     * Registers itself under name before returning, so fromName can find the instance even if the
     * caller keeps no reference.
     */
    public Ellipsoid(String name, double semiMajor, double flattening) {
        super(semiMajor, flattening, true);
        this.ellipsoidName = name;
        this.semiMajor = semiMajor;
        this.flattening = flattening;
        registry.put(name, this);
    }

    public double semiMajorAxis() {
        return semiMajor;
    }

    public double flattening() {
        return flattening;
    }

    public String getEllipsoidName() {
        return ellipsoidName;
    }

    @Override
    public String toString(){
        return ellipsoidName;
    }

    /**
     * Calls the two-argument base constructor instead of the three-argument one. With producer
     * false the instance stays out of the registry, so fromName cannot return it.
     */
    public Ellipsoid(String name, double semiMajor, double flattening, boolean producer) {
        super(semiMajor, flattening);
        this.ellipsoidName = name;
        this.semiMajor = semiMajor;
        this.flattening = flattening;
        if(producer){
            registry.put(name, this);
        }
    }


}
