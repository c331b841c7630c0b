/*
 * Callback that receives the tapped or long-pressed item view and its adapter position.
 */
package com.sms.gallery.app.utils;

import android.view.View;

public  interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);

}
