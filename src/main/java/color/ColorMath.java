package color;

import android.graphics.Color;

/**
 * 색상 변환 및 합성을 담당하는 유틸리티 클래스.
 * <p>
 * 이 클래스는 sRGB 색상을 CIE 1931 XYZ 색공간으로 변환하고, 다시 원하는
 * 색상으로 되돌릴 수 있는 편리한 API를 제공한다. 또한 Android 환경에서
 * 자주 사용되는 {@link Color} 기반 합성 연산을 수행하는 도우미 메서드를
 * 포함한다.
 * </p>
 */
public final class ColorMath {

    /**
     * 스레드별로 재사용 가능한 XYZ 버퍼를 보관한다. ThreadLocal을 사용하면
     * 스레드간 동기화 없이 동일한 인스턴스를 재사용할 수 있어 할당을 줄인다.
     */
    private static final ThreadLocal<double[]> scratchXyz = new ThreadLocal<>();

    /**
     * RGB 색상을 CIE 1931 XYZ 색공간으로 변환한다.
     *
     * @param red   빨강 채널 (0~255)
     * @param green 초록 채널 (0~255)
     * @param blue  파랑 채널 (0~255)
     * @param outXyz 변환 결과를 담을 배열. 길이는 반드시 3이어야 한다.
     * @throws IllegalArgumentException outXyz의 길이가 3이 아닌 경우
     */
    public static void rgbToXyz(int red, int green, int blue, double[] outXyz) {
        // The length is checked before any write, so a bad array is never partly filled.
        if (outXyz.length != 3) {
            throw new IllegalArgumentException("outXyz must have a length of 3.");
        }

        double r = red / 255.0;
        double g = green / 255.0;
        double b = blue / 255.0;

        // This removes the sRGB gamma. Values under 0.04045 take the linear segment. For example,
        // 128/255 ≈ 0.502 becomes ((0.502+0.055)/1.055)^2.4 ≈ 0.216.
        r = (r < 0.04045) ? (r / 12.92) : Math.pow((r + 0.055) / 1.055, 2.4);
        g = (g < 0.04045) ? (g / 12.92) : Math.pow((g + 0.055) / 1.055, 2.4);
        b = (b < 0.04045) ? (b / 12.92) : Math.pow((b + 0.055) / 1.055, 2.4);

        // The D65 sRGB matrix scales the result to 0 to 100. The Y row sums to 1.0, so white
        // (255,255,255) gives Y = 100, X ≈ 95.05 and Z ≈ 108.9.
        outXyz[0] = (0.4124 * r + 0.3576 * g + 0.1805 * b) * 100.0;
        outXyz[1] = (0.2126 * r + 0.7152 * g + 0.0722 * b) * 100.0;
        outXyz[2] = (0.0193 * r + 0.1192 * g + 0.9505 * b) * 100.0;
    }

    /**
     * XYZ 좌표를 sRGB 색공간으로 변환하여 ARGB 정수로 반환한다.
     *
     * @param x X 성분
     * @param y Y 성분
     * @param z Z 성분
     * @return Android {@link Color} 형식(ARGB)으로 변환된 색상
     */
    public static int xyzToRgb(double x, double y, double z) {
        // This inverse matrix divides by 100 to undo the 0 to 100 scaling used in rgbToXyz.
        double r = (3.2406 * x + -1.5372 * y + -0.4986 * z) / 100.0;
        double g = (-0.9689 * x + 1.8758 * y + 0.0415 * z) / 100.0;
        double b = (0.0557 * x + -0.2040 * y + 1.0570 * z) / 100.0;

        r = (r > 0.0031308) ? (1.055 * Math.pow(r, 1 / 2.4) - 0.055) : (12.92 * r);
        g = (g > 0.0031308) ? (1.055 * Math.pow(g, 1 / 2.4) - 0.055) : (12.92 * g);
        b = (b > 0.0031308) ? (1.055 * Math.pow(b, 1 / 2.4) - 0.055) : (12.92 * b);

        // XYZ outside the sRGB gamut yields channels below 0 or above 1, so the rounded value is
        // clamped to 0 to 255.
        int red = clamp((int) Math.round(r * 255.0), 0, 255);
        int green = clamp((int) Math.round(g * 255.0), 0, 255);
        int blue = clamp((int) Math.round(b * 255.0), 0, 255);

        // Color.rgb always sets alpha to 255, so any input alpha is not carried through.
        return Color.rgb(red, green, blue);
    }

    /**
     * 색상의 상대 휘도를 0~1 범위로 반환한다.
     * <p>
     * CIE 1931 XYZ의 Y 성분은 휘도와 동일하므로 그 값을 100으로 나누어 정규화한다.
     * </p>
     *
     * @param color 변환할 ARGB 색상
     * @return 0~1 사이의 상대 휘도 값
     */
    public static double luminance(int color) {
        // The per-thread buffer avoids allocating on each call. Y is read before returning, so
        // reuse by a later call on the same thread is harmless.
        double[] xyz = threadXyzBuffer();
        colorToXyz(color, xyz);
        // White gives 1.0 and black gives 0.0.
        return xyz[1] / 100.0;
    }

    /**
     * Android {@link Color} 상수를 입력받아 XYZ 좌표로 변환한다.
     *
     * @param color  변환할 ARGB 색상
     * @param outXyz 결과를 기록할 배열. 길이는 반드시 3이어야 한다.
     */
    public static void colorToXyz(int color, double[] outXyz) {
        rgbToXyz(Color.red(color), Color.green(color), Color.blue(color), outXyz);
    }

    /**
     * 두 알파값을 겹쳤을 때의 결과 알파를 계산한다.
     *
     * @param srcAlpha 위에 올릴 색의 알파값(0–255).
     * @param dstAlpha 아래에 깔린 색의 알파값(0–255).
     * @return 합성 후의 알파값(0–255).
     */
    private static int combineAlpha(int srcAlpha, int dstAlpha) {
        // 원본과 대상 픽셀의 비(非)투명도를 각각 구한 뒤, 이를 곱해 겹침으로 인해
        // 감소한 투명도를 계산한다.
        return 255 - ((255 - dstAlpha) * (255 - srcAlpha) / 255);
    }

    /**
     * 전경색을 배경색 위에 알파 합성한 색상을 반환한다.
     *
     * @param foreground 위에 올릴 ARGB 색상.
     * @param background 아래에 깔린 ARGB 색상.
     * @return 합성된 ARGB 색상.
     */
    public static int blendColors(int foreground, int background) {
        int backgroundAlpha = Color.alpha(background);
        int foregroundAlpha = Color.alpha(foreground);
        // Integer division truncates here. For example, 128 over 128 gives 255 − (127·127/255) =
        // 255 − 63 = 192.
        int outAlpha = combineAlpha(foregroundAlpha, backgroundAlpha);
        return Color.argb(outAlpha,
                blendChannel(Color.red(foreground), foregroundAlpha, Color.red(background), backgroundAlpha, outAlpha),
                blendChannel(Color.green(foreground), foregroundAlpha, Color.green(background), backgroundAlpha, outAlpha),
                blendChannel(Color.blue(foreground), foregroundAlpha, Color.blue(background), backgroundAlpha, outAlpha));
    }

    /**
     * 색 채널 값을 알파 블렌딩할 때 사용하는 보조 메서드.
     *
     * @param srcChannel 위 레이어 채널 값(0–255), 예: Red 채널.
     * @param srcAlpha 위 레이어의 투명도(0–255).
     * @param dstChannel 아래 레이어 채널 값(0–255).
     * @param dstAlpha 아래 레이어의 투명도(0–255).
     * @param outAlpha 합성 후 사용될 최종 알파.
     * @return 합성된 채널 값(0–255).
     */
    private static int blendChannel(int srcChannel, int srcAlpha, int dstChannel, int dstAlpha, int outAlpha) {
        // Both input alphas being 0 is the only way outAlpha becomes 0. This guard prevents the
        // division by outAlpha * 255 below.
        if (outAlpha == 0) {
            // 완전 투명이면 색도 0으로 유지한다.
            return 0;
        }

        // 알파로 가중 평균을 구하면 자연스러운 합성이 된다.
        return (srcChannel * 255 * srcAlpha + dstChannel * dstAlpha * (255 - srcAlpha)) / (outAlpha * 255);
    }

    /**
     * 정수값이 최소/최대 범위 내에 들어가도록 고정한다.
     *
     * @param value 검사할 값.
     * @param min 허용되는 최소값.
     * @param max 허용되는 최대값.
     * @return 범위를 벗어나면 경계값으로 대체된 값.
     */
    private static int clamp(int value, int min, int max) {
        return (value < min) ? min : (value > max) ? max : value;
    }

    /**
     * 현재 스레드의 XYZ 버퍼를 반환한다. 아직 없으면 필요한 시점에 만든다.
     *
     * @return XYZ 계산 전용 길이 3의 배열.
     */
    private static double[] threadXyzBuffer() {
        double[] buffer = scratchXyz.get();
        if (buffer == null) {
            buffer = new double[3];
            scratchXyz.set(buffer);
        }
        return buffer;
    }

    /**
     * 색상의 RGB는 유지하고 알파 채널만 바꾼 값을 반환한다.
     *
     * @param color 원본 ARGB 색상.
     * @param alpha 새 알파값(0–255).
     * @return 알파가 교체된 ARGB 색상.
     * @throws IllegalArgumentException alpha가 0~255 범위를 벗어난 경우
     */
    public static int withAlpha(int color, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        // The mask clears the old alpha byte. For alpha ≥ 128 the shift sets the sign bit, and the
        // negative int is a normal ARGB value.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

}
