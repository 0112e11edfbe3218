package cn.lorbevio.locker.mvp.widget.wheelview;

/**
 * The numbers from min to max, each shown with a unit, e.g. "2024年".
 */
public class NumericWheelAdapter {

    private final int minValue;
    private final int maxValue;
    private final String unit;

    public NumericWheelAdapter(int minValue, int maxValue, String unit) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.unit = unit;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    public String getItem(int index) {
        return (minValue + index) + unit;
    }
}
