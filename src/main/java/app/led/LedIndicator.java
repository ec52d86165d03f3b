package app.led;

import android.widget.ImageView;

import com.brinevan.tosstecupdater.R;

/**
 * LED 인디케이터 애니메이션을 담당하는 클래스
 * 
 * 이 클래스는 LED의 깜빡임, 상태 변경 등 시각적 피드백을 제공하는 로직을 캡슐화합니다.
 * Handler와 Runnable을 사용하여 주기적인 깜빡임 효과를 구현하며,
 * 다양한 LED 상태(꺼짐, 켜짐, 느리게 깜빡임, 빠르게 깜빡임)를 처리합니다.
 */
public class LedIndicator {

    // LED 인디케이터로 사용될 ImageView
    private final ImageView imageView;
    // LED의 색상을 관리하는 상수
    private final LedColor color;

    // 현재 LED의 상태 (OFF, ON, BLINK_SLOW, BLINK_FAST)
    private LedState state = LedState.OFF;
    // 깜빡임 상태를 추적하는 플래그
    private boolean blinkOn = true;

    /**
     * LedIndicator의 생성자
     * 
     * @param imageView LED 인디케이터로 사용될 ImageView
     * @param color LED의 색상을 나타내는 LedColor Enum
     */
    public LedIndicator(ImageView imageView, LedColor color) {
        this.imageView = imageView;
        this.color = color;
    }

    /**
     * LED 깜빡임을 위한 Runnable
     * 주기적으로 실행되어 LED의 밝기를 켜거나 끄도록 토글합니다.
     */
    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // The flip comes before drawing, so each run shows the opposite brightness to the
            // previous one. Rescheduling at the end keeps the loop going only while the state is a
            // blink state.
            blinkOn = !blinkOn;
            applyVisuals(); // 밝기 변경 적용
            scheduleBlink(); // 다음 깜빡임 스케줄링
        }
    };

    /**
     * LED가 깜빡이는 동안 {@link Runnable}을 스케줄한다. 핸들러를 이용해
     * 타이머 기반 깜빡임 효과를 만든다.
     */
    private void scheduleBlink() {
        // Removing first keeps at most one pending toggle, so repeated refresh or setState calls
        // never stack extra chains that would make the blink faster. The view holds the toggle
        // until it is attached to a window, where its handler first exists.
        imageView.removeCallbacks(blinkRunnable); // 이전 스케줄 제거
        // ON and OFF leave this at -1, so nothing is posted and the removal above stops any
        // running blink.
        long delay = -1; // 기본 지연 시간 (예약 안 함)
        if (state == LedState.BLINK_SLOW) delay = 1000; // 느린 깜빡임: 1초 간격
        else if (state == LedState.BLINK_FAST) delay = 200; // 빠른 깜빡임: 0.2초 간격
        if (delay > 0) {
            imageView.postDelayed(blinkRunnable, delay); // 지정된 시간 후 실행 예약
        }
    }

    /**
     * 현재 상태를 기반으로 LED의 시각적 요소(밝기)를 업데이트합니다.
     * LED 색상은 고정되어 있으며, 밝기만 변경합니다.
     */
    private void applyVisuals() {
        // 48 of 255 (about 19%) keeps an unlit LED faintly visible rather than hidden.
        int alpha = 48; // 기본 밝기 (어두움)
        switch (state) {
            case ON: alpha = 255; break; // 켜짐 (가장 밝음)
            case BLINK_SLOW:
            case BLINK_FAST:
                alpha = blinkOn ? 255 : 48; // 깜빡임 (밝음 <-> 어두움)
                break;
            case OFF: alpha = 48; break; // 꺼짐 (어두움)
        }
        imageView.setImageResource(color.resId); // 고정된 색상 리소스 설정
        imageView.setImageAlpha(alpha); // 밝기 설정
    }

    /**
     * LED 인디케이터로 사용되는 ImageView를 반환합니다.
     * 
     * @return LED ImageView
     */
    public ImageView getImageView() { return imageView; }

    /**
     * 예약된 깜빡임 애니메이션을 중단한다.
     */
    public void stopBlink() {
        // The state is left unchanged, so a later refresh() in a blink state resumes blinking.
        imageView.removeCallbacks(blinkRunnable); // 스케줄된 깜빡임 중단
    }

    /**
     * 현재 상태를 기반으로 LED의 깜빡임 애니메이션을 새로고침합니다.
     * 외부에서 호출하여 LED의 시각적 상태를 강제로 업데이트할 때 사용됩니다.
     */
    public void refresh() {
        applyVisuals(); // 현재 상태에 따른 시각적 요소 적용
        scheduleBlink(); // 필요시 깜빡임 스케줄링
    }

    /**
     * 숫자 코드로 전달된 상태를 설정한다.
     *
     * @param code 0=꺼짐, 1=켜짐, 2=느린 깜빡임, 3=빠른 깜빡임
     */
    public void setStateCode(int code) {
        setState(LedState.fromCode(code)); // 코드를 LedState로 변환 후 설정
    }

    /**
     * LED의 상태를 설정하고 시각적 업데이트 및 깜빡임 스케줄링을 수행합니다.
     * 상태가 변경되지 않으면 아무 동작도 하지 않습니다.
     * 
     * @param newState 설정할 새로운 LED 상태
     */
    public void setState(LedState newState) {
        // Setting the same blink state again keeps the current phase and timer; call refresh() to
        // force a redraw.
        if (this.state == newState) return; // 상태가 변경되지 않으면 아무 것도 하지 않음
        this.state = newState; // 새 상태를 설정
        if (newState == LedState.BLINK_SLOW || newState == LedState.BLINK_FAST) {
            // A new blink always starts lit for one full interval.
            blinkOn = true; // 깜빡임 시작 시 밝게 시작
        }
        applyVisuals(); // 즉시 시각적 업데이트 적용
        scheduleBlink(); // 깜빡임 스케줄링 (또는 중단)
    }

    /** LED 동작 상태를 정의한 열거형 */
    public enum LedState {
        OFF, ON, BLINK_SLOW, BLINK_FAST;

        /**
         * 정수형 코드를 {@link LedState}로 변환한다.
         *
         * @param code 상태 코드
         * @return 해당 코드에 매핑된 {@link LedState}
         */
        public static LedState fromCode(int code) {
            switch (code) {
                case 1: return ON; // 코드 1: 켜짐
                case 2: return BLINK_SLOW; // 코드 2: 느리게 깜빡임
                case 3: return BLINK_FAST; // 코드 3: 빠르게 깜빡임
                // Any code outside 1 to 3, including negatives, maps to OFF.
                case 0:
                default: return OFF; // 기본 또는 코드 0: 꺼짐
            }
        }
    }

    /** LED 색상을 정의한 열거형 (각 색상은 drawable 리소스 ID를 가짐) */
    public enum LedColor {
        RED(R.drawable.led_red),
        GREEN(R.drawable.led_green),
        BLUE(R.drawable.led_blue);

        private final int resId; // 색상에 해당하는 drawable 리소스 ID

        LedColor(int resId) { this.resId = resId; }
    }
}
