/*
 * Single callback that receives the clicked View when a button is pressed.
 */
package cz.calrafen.findyourphone.impl;

import android.view.View;

public interface OnButtonClickListener {

    public void onClick(View v);
}
