/*
 * Mutable status of one satellite, identified by constellation and PRN, with signal strength, sky
 * position, Doppler and tracking flags set through setters. equals compares the hasEphemeris,
 * hasAlmanac and usedInFix flags, the PRN, key, SNR, elevation and azimuth. It ignores tracked and
 * doppler, and the constellation enters only through key.
 */
package unnamed;

public class SatelliteInfo
{

  public boolean hasEphemeris;
  public boolean hasAlmanac;
  public boolean usedInFix;
  public final int prn;
  public float snr;
  public float elevation;
  public float azimuth;
  public final ConstellationType constellation;
  /**
   * Combined identity computed once in the constructor from constellation and prn.
   */
  public final int key;
  public boolean tracked;

  public float doppler;

  public SatelliteInfo(ConstellationType constellationType, int prn,
      boolean tracked)
  {
    this.prn = prn;
    this.constellation = constellationType;
    this.tracked = tracked;
    // constellationType must be non-null, since computeKey reads its id.
    this.key = computeKey(constellation, prn);
  }

  public static int computeKey(ConstellationType constellation, int prn)
  {
    // Example: constellation id 3 and prn 17 give 30017; keys stay distinct while every prn lies
    // in 0..9999.
    return prn + constellation.id * 10000;
  }

  public float getAzimuth()
  {
    return azimuth;
  }

  public float getElevation()
  {
    return elevation;
  }

  public int getPrn()
  {
    return prn;
  }

  public float getSnr()
  {
    return snr;
  }

  public float getDoppler()
  {
    return doppler;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    SatelliteInfo that = (SatelliteInfo) o;

    if (hasEphemeris != that.hasEphemeris)
    {
      return false;
    }
    if (hasAlmanac != that.hasAlmanac)
    {
      return false;
    }
    if (usedInFix != that.usedInFix)
    {
      return false;
    }
    if (prn != that.prn || key != that.key)
    {
      return false;
    }
    // Unlike ==, Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f.
    if (Float.compare(that.snr, snr) != 0)
    {
      return false;
    }
    if (Float.compare(that.elevation, elevation) != 0)
    {
      return false;
    }
    return Float.compare(that.azimuth, azimuth) == 0;

  }

  public boolean isTracked()
  {
    return tracked;
  }

  public void setAzimuth(float azimuth)
  {
    this.azimuth = azimuth;
  }

  @Override
  public int hashCode()
  {
    int result = (hasEphemeris ? 1 : 0);
    result = 31 * result + (hasAlmanac ? 1 : 0);
    result = 31 * result + (usedInFix ? 1 : 0);
    result = 31 * result + prn;
    // Both zeros hash to 0 because -0.0f != +0.0f is false; equals can still tell them apart,
    // which is allowed. Key is not hashed, so the same prn in two constellations collides without
    // the two being equal.
    result = 31 * result + (snr != +0.0f ? java.lang.Float.floatToIntBits(snr) : 0);
    result = 31 * result + (elevation != +0.0f ? java.lang.Float.floatToIntBits(elevation) : 0);
    result = 31 * result + (azimuth != +0.0f ? java.lang.Float.floatToIntBits(azimuth) : 0);
    return result;
  }

  public void setTracked(boolean tracked)
  {
    this.tracked = tracked;
  }

  public void setElevation(float elevation)
  {
    this.elevation = elevation;
  }

  public void setHasAlmanac(boolean hasAlmanac)
  {
    this.hasAlmanac = hasAlmanac;
  }

  public void setHasEphemeris(boolean hasEphemeris)
  {
    this.hasEphemeris = hasEphemeris;
  }

  public void setSnr(float snr)
  {
    this.snr = snr;
  }

  public void setDoppler(float doppler)
  {
    this.doppler = doppler;
  }

  public void setUsedInFix(boolean usedInFix)
  {
    this.usedInFix = usedInFix;
  }

  public boolean isUsedInFix()
  {
    return usedInFix;
  }

  @Override
  public String toString()
  {
    // Omits constellation, key, tracked and doppler.
    return "GpsSatellite{" + "mHasEphemeris=" + hasEphemeris + ", mHasAlmanac="
        + hasAlmanac + ", mUsedInFix=" + usedInFix + ", mPrn=" + prn
        + ", mSnr=" + snr + ", mElevation=" + elevation + ", mAzimuth="
        + azimuth + '}';
  }

}
