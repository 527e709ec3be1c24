/*
 * Supplies a ConfigListener that keeps the ChipConfig it was built for and answers every config
 * update, list selection, radio change, check change and extra-config update with false, so any
 * caller that dispatches events to it always receives false.
 */
package su.norlarel.wp.config;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import unnamed.ChipConfig.ConfigListener;
import unnamed.ChipConfig;

/**
 * Every callback ignores its arguments, null included, and returns false whatever the event.
 */
public class DefaultConfigListener implements ConfigListener {
    /**
     * Set once in the constructor to the very ChipConfig instance the caller passed; Java assigns
     * the reference, so the listener shares that object with the caller.
     */
    final ChipConfig configScheme;

    public DefaultConfigListener(ChipConfig configScheme) {
        this.configScheme = configScheme;
    }

    /**
     * Every override below has an empty body apart from its return, so calling them in any order
     * or any number of times changes no state here or in configScheme.
     */
    @Override
    public boolean onConfigUpdate() {
        return false;
    }

    @Override
    public boolean onItemSelected(AdapterView parent, View selectedItemView, int position, long id) {
        return false;
    }

    @Override
    public boolean onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        return false;
    }

    /**
     * Overloads the RadioGroup variant; a CompoundButton argument selects this one.
     */
    @Override
    public boolean onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        return false;
    }

    @Override
    public boolean onExtraConfigUpdate() {
        return false;
    }
}
