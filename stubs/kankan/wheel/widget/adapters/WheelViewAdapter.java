// Stand-in for kankan.wheel.widget.adapters.WheelViewAdapter (android-wheel library, not served by any registry).
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	int getItemsCount();

	View getItem(int index, View convertView, ViewGroup parent);
}
