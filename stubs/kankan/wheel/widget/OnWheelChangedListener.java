// Stand-in for kankan.wheel.widget.OnWheelChangedListener (android-wheel library, not served by any registry).
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
