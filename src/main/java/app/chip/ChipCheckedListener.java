package app.chip;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

/**
 * Forwards the chip's check-state changes to the listener stored in chip.p, if any, so that
 * listener can be swapped or cleared at any time.
 */
public final class ChipCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final Chip chip;

    public ChipCheckedListener(Chip chip) {
        this.chip = chip;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Read at each event, not at construction, so a listener set later is still called.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = chip.p;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(compoundButton, z);
        }
    }
}
