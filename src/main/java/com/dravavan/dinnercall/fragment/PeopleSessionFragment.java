/*
 * Lets the user choose how many people take part: five round buttons stand for 2 to 6, and a sixth
 * opens a dialog for a typed count. The choice is written to the shared application object.
 * Selection state is kept in each button's tag, which holds the drawable id of its current
 * background, so resetDigitsButtons and the click handlers can tell which button is lit. Opening
 * the view also starts a background fetch of conversation questions and stores the parsed list in
 * the application object when the server answers 200. The first button is selected on start, so
 * the count defaults to 2.
 */
package com.dravavan.dinnercall.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravavan.dinnercall.GlobalVars;
import com.dravavan.dinnercall.R;
import com.dravavan.dinnercall.helper.NetworkHelper;
import com.dravavan.dinnercall.helper.Service;
import com.dravavan.dinnercall.helper.widget.InputFilterMinMax;
import com.dravavan.dinnercall.model.Question;
import com.dravavan.dinnercall.model.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PeopleSessionFragment extends Fragment {

    private TextView mFirstButton;
    private TextView mSecondButton;
    private TextView mThirdButton;
    private TextView mFourthButton;
    private TextView mFifthButton;
    private TextView mEvenMoreButton;
    private TextView mText1TextView;

    /**
     * Drawable ids double as state markers: a button whose tag equals the selected id is the lit
     * one.
     */
    private int mSelectedBackgroundDigitButton = R.drawable.round_button_pressed;
    private int mBackgroundDigitButton = R.drawable.ic_gray_circle_number;

    /**
     * Holds the six selectable buttons in on-screen order; resetDigitsButtons walks it to unlight
     * the current choice.
     */
    private ArrayList<TextView> mDigitsButtons = new ArrayList<>();

    /**
     * Null until the even-more button first opens a dialog; createDialog replaces it with a new
     * one on each opening.
     */
    private Dialog mDialog;

    private EditText mQteEditEditText;
    private Button mConfirmDialogButton;
    private Button mCancelDialogButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_people_session, container, false);

        initFragment(v);

        return v;
    }

    private void initFragment(View v) {
        // The access token read next from the application object is passed to the task as
        // params[0]; the thread pool executor lets the task run alongside other tasks instead of
        // waiting in the serial default queue.
        Service.refreshToken(getActivity());
        String[] params = {((GlobalVars) getActivity().getApplication()).getAccessToken()};
        new QuestionNetworkOperation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        mFirstButton = (TextView) v.findViewById(R.id.firstBTN);
        mSecondButton = (TextView) v.findViewById(R.id.secondBTN);
        mThirdButton = (TextView) v.findViewById(R.id.thirdBTN);
        mFourthButton = (TextView) v.findViewById(R.id.fourthBTN);
        mFifthButton = (TextView) v.findViewById(R.id.fifthBTN);
        mEvenMoreButton = (TextView) v.findViewById(R.id.evenMoreBTN);
        mText1TextView = (TextView) v.findViewById(R.id.text1);

        mDigitsButtons.add(mFirstButton);
        mDigitsButtons.add(mSecondButton);
        mDigitsButtons.add(mThirdButton);
        mDigitsButtons.add(mFourthButton);
        mDigitsButtons.add(mFifthButton);
        mDigitsButtons.add(mEvenMoreButton);

        // Every tag must hold an Integer before any handler or resetDigitsButtons runs, since they
        // cast and unbox getTag, which would throw on a null tag.
        for (TextView b : mDigitsButtons){
            b.setTag(mBackgroundDigitButton);
        }

        applyCustomFont();

        mFirstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an unselected button reacts, so tapping the current choice does nothing;
                // for the even-more button this means a second tap while it is lit does not reopen
                // the dialog.
                if ((Integer) mFirstButton.getTag() == mBackgroundDigitButton) {
                    selectFirstButton();
                }
            }
        });

        mSecondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Integer) mSecondButton.getTag() == mBackgroundDigitButton) {
                    selectSecondButton();
                }
            }
        });

        mThirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Integer) mThirdButton.getTag() == mBackgroundDigitButton) {
                    selectThirdButton();
                }
            }
        });

        mFourthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Integer) mFourthButton.getTag() == mBackgroundDigitButton) {
                    selectFourthButton();
                }
            }
        });

        mFifthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Integer) mFifthButton.getTag() == mBackgroundDigitButton) {
                    selectFifthButton();
                }
            }
        });

        mEvenMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((Integer) mEvenMoreButton.getTag() == mBackgroundDigitButton) {
                    selectEvenMoreButton();
                }
            }
        });

        // Selects the default of 2 participants before the label update, so the shared count holds
        // 2 until the user picks another.
        selectFirstButton();
        TextView myLabel = (TextView) getActivity().findViewById(R.id.trackTextView);
        ((GlobalVars) getActivity().getApplication()).setFragmentNumber(3);
        myLabel.setText("Set number");
    }

    /**
     * Each select method follows the same order: unlight the previous choice, light this button,
     * record it in the tag, then store its count. The first button stands for 2 and each next one
     * for one more, up to 6 for the fifth.
     */
    private void selectFirstButton(){
        resetDigitsButtons();
        mFirstButton.setBackgroundResource(mSelectedBackgroundDigitButton);
        mFirstButton.setTag(mSelectedBackgroundDigitButton);
        ((GlobalVars) getActivity().getApplication()).setParticipantsNumber(2);
    }

    /**
     * Lights the even-more button but stores no count itself; the count is written by the dialog's
     * confirm or cancel handler.
     */
    private void selectEvenMoreButton(){
        resetDigitsButtons();
        mEvenMoreButton.setBackgroundResource(mSelectedBackgroundDigitButton);
        mEvenMoreButton.setTag(mSelectedBackgroundDigitButton);
        // On a later opening, the previous dialog's field is cleared and focused before
        // createDialog builds a new dialog, which schedules the same for its own field.
        if (mDialog != null){
            showSoftKeyboard();
        }
        createDialog();
    }

    private void resetDigitsButtons(){
        for (TextView b : mDigitsButtons){
            if ((Integer) b.getTag() == mSelectedBackgroundDigitButton){
                b.setBackgroundResource(mBackgroundDigitButton);
                b.setTag(mBackgroundDigitButton);
            }
        }
    }

    private void selectFifthButton() {
        resetDigitsButtons();
        mFifthButton.setBackgroundResource(mSelectedBackgroundDigitButton);
        mFifthButton.setTag(mSelectedBackgroundDigitButton);
        ((GlobalVars) getActivity().getApplication()).setParticipantsNumber(6);
    }

    private void selectFourthButton(){
        resetDigitsButtons();
        mFourthButton.setBackgroundResource(mSelectedBackgroundDigitButton);
        mFourthButton.setTag(mSelectedBackgroundDigitButton);
        ((GlobalVars) getActivity().getApplication()).setParticipantsNumber(5);
    }

    private void selectThirdButton(){
        resetDigitsButtons();
        mThirdButton.setBackgroundResource(mSelectedBackgroundDigitButton);
        mThirdButton.setTag(mSelectedBackgroundDigitButton);
        ((GlobalVars) getActivity().getApplication()).setParticipantsNumber(4);
    }

    private void selectSecondButton(){
        resetDigitsButtons();
        mSecondButton.setBackgroundResource(mSelectedBackgroundDigitButton);
        mSecondButton.setTag(mSelectedBackgroundDigitButton);
        ((GlobalVars) getActivity().getApplication()).setParticipantsNumber(3);
    }

    private void showSoftKeyboard(){
        // View.post defers the work to the UI thread's queue, so clearing the field, taking focus
        // and raising the soft keyboard happen after the dialog that holds it has been shown.
        mQteEditEditText.post(new Runnable() {
            @Override
            public void run() {
                mQteEditEditText.setText("");
                mQteEditEditText.requestFocusFromTouch();
                InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.showSoftInput(mQteEditEditText, 0);
            }
        });
    }

    /**
     * Builds a fresh untitled dialog on every call and rebinds the field and both buttons to it;
     * the field filter is given the bounds "1" and "99".
     */
    public void createDialog(){
        mDialog = new Dialog(getActivity());
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_even_more_bfd);
        mQteEditEditText = (EditText)mDialog.findViewById(R.id.qteEditText);
        mConfirmDialogButton = (Button) mDialog.findViewById(R.id.confirmEvenMoreDialogBTN);
        mCancelDialogButton = (Button) mDialog.findViewById(R.id.cancelEvenMoreDialogBTN);
        mQteEditEditText.setFilters(new InputFilter[]{new InputFilterMinMax("1", "99")});

        showSoftKeyboard();

        mConfirmDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field leaves the dialog open and changes nothing.
                if (!mQteEditEditText.getText().toString().equals("")) {
                    // A typed n from 1 to 5 lights the button that stands for n + 1; for example,
                    // 3 lights the third button (4). Larger values keep even-more lit.
                    switch (Integer.parseInt(mQteEditEditText.getText().toString())){
                        case 1:
                            selectFirstButton();
                            break;
                        case 2:
                            selectSecondButton();
                            break;
                        case 3:
                            selectThirdButton();
                            break;
                        case 4:
                            selectFourthButton();
                            break;
                        case 5:
                            selectFifthButton();
                            break;
                        default:
                            break;
                    }
                    ((GlobalVars) getActivity().getApplication()).setParticipantsNumber(Integer.parseInt(mQteEditEditText.getText().toString()) + 1);
                    mDialog.dismiss();
                }
            }
        });

        mCancelDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel unlights even-more without lighting another button, leaving no choice
                // shown, and stores 0 as the count.
                mEvenMoreButton.setBackgroundResource(mBackgroundDigitButton);
                mEvenMoreButton.setTag(mBackgroundDigitButton);
                ((GlobalVars) getActivity().getApplication()).setParticipantsNumber(0);
                mDialog.dismiss();
            }
        });

        // Back or a tap outside the dialog cancels it as the Cancel button does.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mCancelDialogButton.performClick();
            }
        });

        mDialog.show();
    }

    private void applyCustomFont() {
        mText1TextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf"));
        mFirstButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Helvetica Bold.ttf"));
        mSecondButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Helvetica Bold.ttf"));
        mThirdButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Helvetica Bold.ttf"));
        mFourthButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Helvetica Bold.ttf"));
        mFifthButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Helvetica Bold.ttf"));
        mEvenMoreButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Bold.ttf"));
    }

    /**
     * Fetches the question list on a worker thread and stores it on the UI thread; receivedData
     * carries the response body from doInBackground to onPostExecute.
     */
    private class QuestionNetworkOperation extends AsyncTask<String, String, Integer> {
        private String receivedData;

        @Override
        protected Integer doInBackground(String... params) {
            // The URL is the base URL followed by the conversation_questions path, with the token
            // as the access_token query parameter.
            String url = String.format(String.format("%sconversation_questions?access_token=%s", ((GlobalVars) getActivity().getApplication()).baseURL, params[0]));
            Response response;
            try {
                response = NetworkHelper.performGetHttpsCall(getActivity(), url);
            } catch (Exception e) {
                // Any exception in the call becomes an empty body with code 0, which onPostExecute
                // treats like any other non-200 code by doing nothing.
                response = new Response("", 0);
            }
            receivedData = response.getContent();
            return response.getCode();
        }

        @Override
        protected void onPostExecute(Integer value) {
            switch (value) {
                case 200:
                    try {
                        Gson gson = new Gson();
                        Type objects = new TypeToken<List<Question>>() {
                        }.getType();
                        // Gson yields null for an empty body, so the null check keeps the stored
                        // questions unchanged; malformed JSON is swallowed by the catch with the
                        // same result.
                        ArrayList<Question> questions = gson.fromJson(receivedData, objects);
                        if (questions != null) {
                            ((GlobalVars) getActivity().getApplication()).setQuestions(questions);
                        }
                    } catch (Exception e) {

                    }
                    break;
                default:
                    break;
            }
        }
    }
}
