/*
 * Callbacks for a RangeSeekBar: changes to its left and right values, and the start and stop of
 * touch tracking on either side.
 */
package com.veldanix.uiextentions;

public interface OnRangeChangedListener
{
    void onRangeChanged(final RangeSeekBar view, final float leftValue, final float rightValue, final boolean isFromUser);
    void onStartTrackingTouch(final RangeSeekBar view, final boolean isLeft);
    void onStopTrackingTouch(final RangeSeekBar view, final boolean isLeft);
}
