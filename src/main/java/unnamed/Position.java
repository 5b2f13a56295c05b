/*
 * Holds one immutable location fix for a device: coordinates, altitude, speed, course, accuracy,
 * battery level, and charging and mock flags. The primary constructor checks the device id and
 * time before assigning anything. A masked constructor lets chosen arguments fall back to zero or
 * false, and the Location constructor converts a platform fix and routes it through that mask with
 * positionId cleared. equals, hashCode and toString each cover all twelve fields.
 */
package unnamed;

import android.location.Location;
import android.os.Build;

import org.jetbrains.annotations.NotNull;

import java.util.Date;

public final class Position {

  /**
   * Stores every argument as given; only deviceId and time are checked, and both checks run before
   * any field is set.
   */
  public Position(long positionId,
                  @NotNull String deviceId,
                  @NotNull Date time,
                  double latitude,
                  double longitude,
                  double altitude,
                  double speed,
                  double course,
                  double accuracy,
                  double battery,
                  boolean charging,
                  boolean mock) {
    RuntimeChecks.checkParameter(deviceId, "deviceId");
    RuntimeChecks.checkParameter(time, "time");
    this.positionId = positionId;
    this.deviceId = deviceId;
    this.time = time;
    this.latitude = latitude;
    this.longitude = longitude;
    this.altitude = altitude;
    this.speed = speed;
    this.course = course;
    this.accuracy = accuracy;
    this.battery = battery;
    this.charging = charging;
    this.mock = mock;   }

  // Bits of defaultsMask select which arguments fall back to their default value.
  public Position(long positionId, String deviceId, Date time, double latitude, double longitude, double altitude,
                  double speed, double course, double accuracy, double battery, boolean charging, boolean mock,
                  int defaultsMask, DefaultArgsMarker marker) {
    // Bit 0x1 zeroes positionId, and bits 0x8 through 0x800 reset latitude through mock in order;
    // bits 0x2 and 0x4 are never tested, so deviceId and time always pass through. Example: mask
    // 0x201 turns positionId 42 and battery 0.8 into 0 and 0.0. The marker argument is not read.
    this((defaultsMask & 1) != 0 ? 0L : positionId, deviceId, time, (defaultsMask & 8) != 0 ? 0.0 : latitude,
            (defaultsMask & 0x10) != 0 ? 0.0 : longitude, (defaultsMask & 0x20) != 0 ? 0.0 : altitude,
            (defaultsMask & 0x40) != 0 ? 0.0 : speed, (defaultsMask & 0x80) != 0 ? 0.0 : course,
            (defaultsMask & 0x100) != 0 ? 0.0 : accuracy, (defaultsMask & 0x200) != 0 ? 0.0 : battery,
            (defaultsMask & 0x400) != 0 ? false : charging, (defaultsMask & 0x800) != 0 ? false : mock);
  }

  @NotNull
  public final String getDeviceId() {
    return this.deviceId;
  }

  @NotNull
  public final Date getTime() {
    return this.time;
  }

  public final double getLatitude() {
    return this.latitude;
  }

  public final double getLongitude() {
    return this.longitude;
  }

  public final double getAltitude() {
    return this.altitude;
  }

  public final double getSpeed() {
    return this.speed;
  }

  public final double getCourse() {
    return this.course;
  }

  public final double getAccuracy() {
    return this.accuracy;
  }

  public final double getBattery() {
    return this.battery;
  }

  public final boolean isCharging() {
    return this.charging;
  }

  public final boolean isMock() {
    return this.mock;
  }

  // Speed is converted from m/s to knots; accuracy is only kept for non-GPS providers.
  public Position(@NotNull String deviceId, Location location, BatteryStatus battery) {
      // Arguments evaluate left to right, so requireValid checks location and battery before
      // either is dereferenced; it returns deviceId so it can fill that slot inside this(...).
      // Mask 1 sets positionId to 0. Example: a speed of 10 m/s is stored as 19.43844. API level
      // 31 and above read isMock, and older levels read isFromMockProvider.
      this(0L, requireValid(deviceId, location, battery), new Date(location.getTime()), location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getSpeed() * 1.943844, location.getBearing(), (location.getProvider() == null || RuntimeChecks.areEqual(location.getProvider(), "gps")) ? 0.0 : location.getAccuracy(), battery.getLevel(), battery.isCharging(), Build.VERSION.SDK_INT >= 31 ? location.isMock() : location.isFromMockProvider(), 1, (DefaultArgsMarker) null);
  }

  /**
   * Runs the null checks for the Location constructor from argument position, reporting each
   * parameter under its own name.
   */
  private static String requireValid(String deviceId, Location location, BatteryStatus battery) {
      RuntimeChecks.checkParameter(deviceId, "deviceId");
      RuntimeChecks.checkParameter(location, "location");
      RuntimeChecks.checkParameter(battery, "battery");
      return deviceId;
  }

  @NotNull
  public String toString() {
    return "Position(id=" + this.positionId + ", deviceId=" + this.deviceId + ", time=" + this.time + ", latitude=" + this.latitude + ", longitude=" + this.longitude + ", altitude=" + this.altitude + ", speed=" + this.speed + ", course=" + this.course + ", accuracy=" + this.accuracy + ", battery=" + this.battery + ", charging=" + this.charging + ", mock=" + this.mock + ")";
  }

  @Override
  public int hashCode() {
    // Multiplies by 31 between fields in declaration order; Double.hashCode and Boolean.hashCode
    // keep it consistent with equals, including for NaN values.
    return (((((((((((((((((((((Long.hashCode(this.positionId) * 31) + this.deviceId.hashCode()) * 31) + this.time.hashCode()) * 31) + Double.hashCode(this.latitude)) * 31) + Double.hashCode(this.longitude)) * 31) + Double.hashCode(this.altitude)) * 31) + Double.hashCode(this.speed)) * 31) + Double.hashCode(this.course)) * 31) + Double.hashCode(this.accuracy)) * 31) + Double.hashCode(this.battery)) * 31) + Boolean.hashCode(this.charging)) * 31) + Boolean.hashCode(this.mock);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
      if (!(other instanceof Position)) {
      return false;
    }
      Position position = (Position) other;
    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching the
    // bit-based Double.hashCode.
    if (this.positionId == position.positionId && RuntimeChecks.areEqual(this.deviceId, position.deviceId) && RuntimeChecks.areEqual(this.time, position.time) && Double.compare(this.latitude, position.latitude) == 0 && Double.compare(this.longitude, position.longitude) == 0 && Double.compare(this.altitude, position.altitude) == 0 && Double.compare(this.speed, position.speed) == 0 && Double.compare(this.course, position.course) == 0 && Double.compare(this.accuracy, position.accuracy) == 0 && Double.compare(this.battery, position.battery) == 0 && this.charging == position.charging && this.mock == position.mock) {
      return true;
    }
    return false;
  }

  /**
   * Always 0 for positions built from a Location, since mask bit 0x1 clears it.
   */
  public final long positionId;
  @NotNull
  public final String deviceId;
  @NotNull
  public final Date time;
  public final double latitude;
  public final double longitude;
  public final double altitude;
  public final double speed;
  public final double course;
  public final double accuracy;
  public final double battery;
  public final boolean charging;
  public final boolean mock;

}
