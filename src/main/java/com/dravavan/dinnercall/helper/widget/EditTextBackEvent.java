/*
 * An EditText that catches the back key before the input method does, calls an update method on
 * the activity given to setActivity, chosen by the view's tag, then clears its own focus.
 */
package com.dravavan.dinnercall.helper.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dravavan.dinnercall.activity.EditAccountActivity;
import com.dravavan.dinnercall.activity.FamilyDinnerPictureDetailsActivity;

public class EditTextBackEvent extends EditText {
    /**
     * Must be set before a back press, and must be the activity type the tag expects, or the cast
     * in onKeyPreIme fails.
     */
    private Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-down half of a press triggers the update, so each press runs it once.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // The tag note goes to FamilyDinnerPictureDetailsActivity, the four account fields to
            // EditAccountActivity, where mIsKeyBoardClosed is also set; any other tag only clears
            // focus.
            switch (getTag().toString()) {
                case "note":
                    ((FamilyDinnerPictureDetailsActivity) activity).updateNote();
                    break;
                case "first_name":
                    ((EditAccountActivity) activity).updateFirstName();
                    ((EditAccountActivity) activity).mIsKeyBoardClosed = true;
                    break;
                case "last_name":
                    ((EditAccountActivity) activity).updateLastName();
                    ((EditAccountActivity) activity).mIsKeyBoardClosed = true;
                    break;
                case "zip_code":
                    ((EditAccountActivity) activity).updateZipCode();
                    ((EditAccountActivity) activity).mIsKeyBoardClosed = true;
                    break;
                case "phone_number":
                    ((EditAccountActivity) activity).updatePhoneNumber();
                    ((EditAccountActivity) activity).mIsKeyBoardClosed = true;
                    break;
            }
            //case when back key is pressed on virtual keyboard, clear edit text focus
            clearFocus();
            // Returning false leaves the event unconsumed, so the input method still handles the
            // back key.
            return false;
        } else
            return super.onKeyPreIme(keyCode, event);
    }
}
