/*
 * Converts colors between packed ARGB integers and CAM16 values (hue in degrees, chroma C,
 * lightness J) plus the CAM16-UCS coordinates J*, a* and b*. fromArgb linearizes the sRGB
 * channels, maps them through XYZ into cone responses, applies adaptation and compression under
 * ViewingConditions.DEFAULT, and derives hue, J and chroma from the result. fromJch builds the UCS
 * values straight from a given J, C and h. toXyz reverses the forward steps under a
 * caller-supplied ViewingConditions and returns a packed color through ColorUtils.XYZToColor.
 */
package app.color;

import android.graphics.Color;

import androidx.core.content.res.CamUtils;
import androidx.core.content.res.ViewingConditions;

public final class Cam16Color {
    /** Hue in CAM16, in degrees */
    public final float hue;
    /** Chroma in CAM16 */
    public final float chroma;
    /** Lightness in CAM16 */
    public final float jLightness;
    /** Lightness (J*) in CAM16-UCS */
    public final float brightness;
    /**
     * a* coordinate in CAM16-UCS
     */
    public final float opponentA;
    /**
     * b* coordinate in CAM16-UCS
     */
    public final float opponentB;

    /**
     * Stores the six values as given, with no range check and no check that J*, a* and b* agree
     * with J, C and h; fromJch and fromArgb are the paths that derive them consistently.
     */
    public Cam16Color(
            float hue,
            float chroma,
            float jLightness,
            float brightness,
            float opponentA,
            float opponentB) {
        this.hue = hue;
        this.chroma = chroma;
        this.jLightness = jLightness;
        this.brightness = brightness;
        this.opponentA = opponentA;
        this.opponentB = opponentB;
    }



    /**
     * @return CAM16 color from its lightness J, chroma C and hue h
     */
    public static Cam16Color fromJch(float jLightness, float chroma, float hue) {
        // Always uses ViewingConditions.DEFAULT. A round trip through toXyz matches only when that same instance is
        // passed.
        ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
        // J is on a 0 to 100 scale, so J = 50 gives a ratio of 0.5.
        double jRatio = jLightness / 100.0;
        // brightness, result unused
        Math.sqrt(jRatio);
        float awPlus4 = viewingConditions.getAw() + 4.0F;
        // Colorfulness M is chroma scaled by the viewing conditions' getFlRoot() factor.
        float colorfulness = viewingConditions.getFlRoot() * chroma;
        // saturation, result unused
        Math.sqrt(chroma / (float) Math.sqrt(jRatio) * viewingConditions.getC() / awPlus4);

        // M* = ln(1 + 0.0228·M) / 0.0228, since 43.85965 is 1/0.0228; M = 0 gives M* = 0, so a
        // gray has a* = b* = 0.
        float mstar = (float) Math.log(colorfulness * 0.0228 + 1.0)
                * 43.85965f;

        // Degrees to radians, so h = 90 gives a* = 0 and b* = M*.
        double hRad = 3.1415927F * hue / 180.0F;
        float ustar = mstar * (float) Math.cos(hRad);
        float vstar = mstar * (float) Math.sin(hRad);

        return new Cam16Color(
                hue,                        // Hue
                chroma,                   // Chroma
                jLightness,                  // Lightness
                1.7F * jLightness / (0.007F * jLightness + 1.0F),          // J*
                ustar,
                vstar);
    }

    /**
     * @param argb ARGB representation of a color
     * @return CAM16 color
     */
    public static Cam16Color fromArgb(int argb) {
        ViewingConditions viewingConditions = ViewingConditions.DEFAULT;
        float redL = CamUtils.linearized(Color.red(argb));
        float greenL = CamUtils.linearized(Color.green(argb));
        float blueL = CamUtils.linearized(Color.blue(argb));
        float[][] srgbToXyz = CamUtils.SRGB_TO_XYZ;
        // Row-major matrix times the linear (r, g, b) vector; each row yields one of X, Y, Z.
        float x = srgbToXyz[0][0] * redL + srgbToXyz[0][1] * greenL + srgbToXyz[0][2] * blueL;
        float y = srgbToXyz[1][0] * redL + srgbToXyz[1][1] * greenL + srgbToXyz[1][2] * blueL;
        float z = srgbToXyz[2][0] * redL + srgbToXyz[2][1] * greenL + srgbToXyz[2][2] * blueL;

        float[][] mInv = CamUtils.XYZ_TO_CAM16RGB;
        // Moves XYZ into the CAM16 cone space, the space where adaptation is applied.
        float rD = mInv[0][0] * x + mInv[0][1] * y + mInv[0][2] * z;
        float gD = mInv[1][0] * x + mInv[1][1] * y + mInv[1][2] * z;
        float bD = mInv[2][0] * x + mInv[2][1] * y + mInv[2][2] * z;

        // Chromatic adaptation scales each cone channel by its own factor from getRgbD().
        float rA = rD * viewingConditions.getRgbD()[0];
        float gA = gD * viewingConditions.getRgbD()[1];
        float bA = bD * viewingConditions.getRgbD()[2];
        // The power is taken of the absolute value and the sign is restored below, because a
        // negative base raised to 0.42 gives NaN.
        float xAf = (float) Math.pow(viewingConditions.getFl() * Math.abs(rA) / 100.0, 0.42);
        float yAf = (float) Math.pow(viewingConditions.getFl() * Math.abs(gA) / 100.0, 0.42);
        float zAf = (float) Math.pow(viewingConditions.getFl() * Math.abs(bA) / 100.0, 0.42);
        // The compressed response sign·400·x / (x + 27.13) stays below 400 in magnitude; x = 27.13
        // gives 200.
        float rAf = Math.signum(rA) * 400 * xAf / (xAf + 27.13f);
        float gAf = Math.signum(gA) * 400 * yAf / (yAf + 27.13f);
        float bAf = Math.signum(bA) * 400 * zAf / (zAf + 27.13f);

        // a and b are the red-green and yellow-blue opponent signals; u feeds the eccentricity
        // denominator and p2 the achromatic response.
        float a = (float) (11.0 * rAf - 12.0 * gAf + bAf) / 11f;
        float b = (float) (rAf + gAf - bAf * 2.0) / 9f;
        float u = (20 * rAf + 20 * gAf + 21 * bAf) / 20f;
        float p2 = (40 * rAf + 20 * gAf + bAf) / 20f;

        float ac = p2 * viewingConditions.getNbb();
        // atan2 returns -180 to 180 degrees, so negative hues are wrapped into [0, 360); -90
        // becomes 270.
        float hue = (float) Math.atan2(b, a) * 180f / (float) Math.PI;
        if (hue < 0) {
            hue += 360;
        } else if (hue >= 360) {
            hue -= 360;
        }
        float hRad = hue * (float) Math.PI / 180f;

        // J = 100·(ac / a)^(j·d). ac equal to viewingConditions.getAw() gives J = 100.
        float jLightness =
                (float) Math.pow(
                        ac / viewingConditions.getAw(),
                        viewingConditions.getZ() * viewingConditions.getC()) * 100.0F;
        // brightness, result unused
        Math.sqrt(jLightness / 100.0F);
        float awPlus4 = viewingConditions.getAw() + 4.0F;

        float h2Prime = hue < 20.14 ? hue + 360 : hue;
        // The eccentricity factor 0.25·(cos(h + 2 rad) + 3.8) lies between 0.7 and 1.2.
        float eHue = 0.25f * (float) (Math.cos(h2Prime * Math.PI / 180 + 2) + 3.8);
        // The numerator of t grows with the opponent magnitude sqrt(a² + b²) and is scaled by the
        // induction factors Nc and Ncb.
        float eT = 50000f / 13f * eHue * viewingConditions.getNc() * viewingConditions.getNcb() * (float) Math.sqrt(a * a + b * b);
        float t = eT / (u + 0.305f);

        // alpha = t^0.9 · (1.64 − 0.29^n)^0.73, and chroma is alpha · sqrt(J/100), so J = 0 always
        // gives chroma 0.
        float alpha = (float) Math.pow(1.64 - Math.pow(0.29, viewingConditions.getN()), 0.73) * (float) Math.pow(t, 0.9);
        float chroma = alpha * (float) Math.sqrt(jLightness / 100.0);
        float ma = viewingConditions.getFlRoot() * chroma;
        // saturation, result unused
        Math.sqrt(alpha * viewingConditions.getC() / awPlus4);

        float mstar = (float) Math.log(ma * 0.0228f + 1.0f) * 43.85965f;

        float ustar = mstar * (float) Math.cos(hRad);
        float vstar = mstar * (float) Math.sin(hRad);

        // Same J* formula as fromJch, so both factories agree for equal J.
        float jstar = 1.7F * jLightness / (0.007F * jLightness + 1.0F);

        return new Cam16Color(
                hue,                        // Hue
                chroma,                   // Chroma
                jLightness,                  // Lightness
                jstar,          // J*
                ustar,
                vstar);
    }

    /**
     * @return ARGB color of this CAM16 color under the given viewing conditions
     */
    public final int toXyz(ViewingConditions viewingConditions) {
        // Inverts chroma = alpha·sqrt(J/100); the zero checks keep J = 0 from dividing by zero and
        // map gray to alpha 0.
        float alpha =
                (chroma == 0.0 || jLightness == 0.0)
                        ? 0.0f
                        : chroma / (float) Math.sqrt(jLightness / 100.0);
        // Undoes the alpha formula from fromArgb to recover t.
        float t = (float)
                Math.pow(
                        alpha / Math.pow(1.64 - Math.pow(0.29, viewingConditions.getN()), 0.73),
                        1 / 0.9);
        double hRad = hue * 3.1415927F / 180.0F;

        float eHue = 0.25f * (float)(Math.cos(2.0 + hRad) + 3.8);
        // p1 is the eccentricity numerator factor from fromArgb without the opponent magnitude,
        // which is solved for below.
        float p1 =
                eHue * (50000.0f / 13.0f) * viewingConditions.getNc() * viewingConditions.getNcb();
        // Inverts the lightness power used in fromArgb, so J = 100 gives ac = viewingConditions.getAw().
        float ac =
                viewingConditions.getAw()
                        * (float) Math.pow(jLightness / 100.0, 1.0 / viewingConditions.getC() / viewingConditions.getZ());
        // Undoes ac = p2·Nbb from fromArgb.
        float p2 = ac / viewingConditions.getNbb();

        float hsin = (float) Math.sin(hRad);
        float hcos = (float) Math.cos(hRad);

        // gamma is the opponent magnitude solved from t; t = 0 gives gamma = 0, so a = b = 0 and
        // the color is gray.
        float gamma =
                23
                        * (p2 + 0.305f)
                        * t
                        / (23 * p1 + 11 * t * hcos + 108 * t * hsin);

        float a = gamma * hcos;
        float b = gamma * hsin;
        // Fixed linear combinations solve the three compressed cone responses from p2, a and b.
        float rA = (460 * p2 + 451 * a + 288 * b) / 1403;
        float gA = (460 * p2 - 891 * a - 261 * b) / 1403;
        float bA = (460 * p2 - 220 * a - 6300 * b) / 1403;

        // Inverts the compression 400·x / (x + 27.13); when |rA| reaches 400 or more the quotient
        // turns negative and max clamps it to 0.
        float rCBase = (float) Math.max(0, (27.13 * Math.abs(rA)) / (400.0 - Math.abs(rA)));
        float rC =
                Math.signum(rA) * (100.0f / viewingConditions.getFl()) * (float) Math.pow(rCBase, 1.0 / 0.42);
        float gCBase = (float) Math.max(0, (27.13 * Math.abs(gA)) / (400.0 - Math.abs(gA)));
        float gC =
                Math.signum(gA) * (100.0f / viewingConditions.getFl()) * (float) Math.pow(gCBase, 1.0 / 0.42);
        float bCBase = (float) Math.max(0, (27.13 * Math.abs(bA)) / (400.0 - Math.abs(bA)));
        float bC =
                Math.signum(bA) * (100.0f / viewingConditions.getFl()) * (float) Math.pow(bCBase, 1.0 / 0.42);
        // Undoes the per-channel adaptation by dividing by the same getRgbD() factors.
        float rF = rC / viewingConditions.getRgbD()[0];
        float gF = gC / viewingConditions.getRgbD()[1];
        float bF = bC / viewingConditions.getRgbD()[2];

        float[][] matrix = CamUtils.CAM16RGB_TO_XYZ;
        float x = (matrix[0][0] * rF) + (matrix[0][1] * gF) + (matrix[0][2] * bF);
        float y = (matrix[1][0] * rF) + (matrix[1][1] * gF) + (matrix[1][2] * bF);
        float z = (matrix[2][0] * rF) + (matrix[2][1] * gF) + (matrix[2][2] * bF);

        // Packs the XYZ values into an ARGB int.
        return androidx.core.graphics.ColorUtils.XYZToColor(x, y, z);
    }

}
