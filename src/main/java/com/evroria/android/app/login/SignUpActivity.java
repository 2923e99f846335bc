/*
 * Builds the account-creation screen, validates its six fields locally, and posts the values to
 * the "auth/create_account" endpoint. onCreate binds the views, picks checkout or login styling
 * from an intent extra, and fills a table that maps API error codes to inline field messages. The
 * create button, the confirm-password IME action and the header's next event all lead to
 * attemptSignup, which either focuses the first invalid field or calls doSignup behind a progress
 * spinner. On success the returned access token is stored through AuthManager and the activity
 * finishes with RESULT_OK. On failure, JSON error codes found in the table become field errors and
 * anything else becomes an alert.
 */
package com.evroria.android.app.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.evroria.android.api.json.ErrorParser;
import com.evroria.android.api.json.LoginResponseParser;
import com.evroria.android.api.request.ApiRequest;
import com.evroria.android.api.request.params.SignupParams;
import com.evroria.android.api.response.JsonApiResponseHandler;
import com.evroria.android.app.BaseActivity;
import com.evroria.android.app.HeaderActionBarView;
import com.evroria.android.app.R;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.HeaderBackButtonEvent;
import com.evroria.android.event.HeaderNextButtonEvent;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.AuthManager;
import com.evroria.android.util.Utility;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the click listener for the create-account button; onClick dispatches by view id.
 */
public class SignUpActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Custom IME action id registered with the confirm-password label; the editor listener starts
     * a signup only when it receives this id.
     */
    private static final int IME_ACTION_SIGN_IN = 0x11;
    /**
     * Pixel padding applied to every one of the six input fields in onCreate.
     */
    private static final int PADDING = 30;
    /**
     * Checkout styling is the default and is replaced only when the launching intent carries the
     * page-style extra.
     */
    private LoginActivity.LoginPageStyle mPageStyle = LoginActivity.LoginPageStyle.CHECKOUT;
    private View mProgressView;
    private RelativeLayout mRelativeLayout;
    private LinearLayout mFieldsLayout;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText signupUsernameEditText;
    private EditText signupPasswordEditText;
    private EditText signupConfirmPasswordEditText;
    private EditText emailEditText;

    // Used to set up the error messaging from our API
    private Map<Integer, MessageToFieldPair> errorMapping;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // The system action bar is hidden; the header view bound below carries the title and
        // buttons instead.
        getSupportActionBar().hide();

        mRelativeLayout = findViewById(R.id.signup_relative_layout);
        mProgressView = findViewById(R.id.linearLayoutProgressBar);
        mFieldsLayout = findViewById(R.id.login_signup_form_layout);

        headerView = findViewById(R.id.signup_header_view);

        // getIntent or its extras may be null, so the style lookup is guarded at both levels.
        Bundle bundle = null;
        if (getIntent() != null) {
            bundle = getIntent().getExtras();
        }

        if (bundle != null && bundle.containsKey("com.evroria.login_page_style")) {
            mPageStyle = (LoginActivity.LoginPageStyle) bundle.get("com.evroria.login_page_style");
        }

        Button createAccountButton = findViewById(R.id.create_account_button);
        createAccountButton.setOnClickListener(this);

        // Checkout style shows a back button; login style paints the orange background and removes
        // the close button, and the button text color follows each background.
        if (mPageStyle == LoginActivity.LoginPageStyle.CHECKOUT) { // Styling for use during checkout flow.
            headerView.setStyle(HeaderActionBarView.CHECKOUT_STYLE);
            headerView.setBackButtonVisibility(true);
            createAccountButton.setTextColor(ContextCompat.getColor(this, R.color.steel_background));
        } else {
            headerView.setStyle(HeaderActionBarView.LOGIN_STYLE);
            mRelativeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.background_orange));
            headerView.hideCloseButton();
            createAccountButton.setTextColor(ContextCompat.getColor(this, R.color.background_orange));
        }

        headerView.setNextButtonTitle(getString(R.string.submit));
        // The header's Submit button is titled but hidden here, leaving the create button and the
        // IME action as the visible ways to submit.
        headerView.setNextButtonVisibility(false);
        headerView.setTitle(getString(R.string.new_account));

        firstNameEditText = findViewById(R.id.login_signup_first_name_edit_text);
        lastNameEditText = findViewById(R.id.login_signup_last_name_edit_text);
        signupUsernameEditText = findViewById(R.id.login_signup_username_edit_text);
        signupUsernameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        emailEditText = findViewById(R.id.login_signup_email_edit_text);
        signupPasswordEditText = findViewById(R.id.login_signup_password_edit_text);
        signupConfirmPasswordEditText = findViewById(
                R.id.login_signup_confirm_password_edit_text);

        firstNameEditText.setPadding(PADDING, PADDING, PADDING, PADDING);
        lastNameEditText.setPadding(PADDING, PADDING, PADDING, PADDING);
        signupUsernameEditText.setPadding(PADDING, PADDING, PADDING, PADDING);
        signupPasswordEditText.setPadding(PADDING, PADDING, PADDING, PADDING);
        signupConfirmPasswordEditText.setPadding(PADDING, PADDING, PADDING, PADDING);
        emailEditText.setPadding(PADDING, PADDING, PADDING, PADDING);

        // The keyboard's action key shows the short sign-in label and reports IME_ACTION_SIGN_IN
        // when pressed.
        signupConfirmPasswordEditText.setImeActionLabel(getString(R.string.action_sign_in_short),
                IME_ACTION_SIGN_IN);
        signupConfirmPasswordEditText.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id,
                                                  KeyEvent keyEvent) {
                        if (id == IME_ACTION_SIGN_IN) {
                            attemptSignup();
                        }
                        // Returning true for every action id consumes it, so other editor actions
                        // on this field do nothing further.
                        return true;
                    }
                });

        // Initialize our error mapping
        errorMapping = new ArrayMap<>();
        // Each entry pairs a server error code with the text and field shown inline; two codes
        // target the email field, two the username field, and any unlisted code falls back to an
        // alert in doSignup.
        errorMapping.put(2033153,
                new MessageToFieldPair("Email already in use", emailEditText));
        errorMapping.put(4023103,
                new MessageToFieldPair("Username is taken", signupUsernameEditText));
        errorMapping.put(2011153,
                new MessageToFieldPair("Email is invalid", emailEditText));
        errorMapping.put(2011335,
                new MessageToFieldPair("Password needs at least 8 characters, one capital letter, one lower-case, one symbol " +
                        "(#, &, % etc), and one number.", signupPasswordEditText));
        errorMapping.put(2011151,
                new MessageToFieldPair("First name is invalid", firstNameEditText));
        errorMapping.put(2011152,
                new MessageToFieldPair("Last name is invalid", lastNameEditText));
        errorMapping.put(2011103,
                new MessageToFieldPair("Username is invalid", signupUsernameEditText));
    }

    //the filter done using API error codes
    private class MessageToFieldPair {
        /**
         * Holds the inline error text and the field that receives it; fields are set once in the
         * constructor and only read afterwards.
         */
        private String message;
        private EditText editTextField;

        public MessageToFieldPair(String message, EditText editTextField) {
            this.message = message;
            this.editTextField = editTextField;
        }

        public String getMessage() {
            return message;
        }

        public EditText getEditTextField() {
            return editTextField;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means header back and next events
        // reach this activity only while it is started.
        EventBus.getBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Subscribe
    public void backHeaderButton(HeaderBackButtonEvent event) {
        // Finishing without setResult leaves the caller with the default cancelled result.
        finish();
    }

    @Subscribe
    public void nextHeaderButton(HeaderNextButtonEvent event) {
        attemptSignup();
    }

    private void attemptSignup() {
        // Reset errors.
        firstNameEditText.setError(null);
        // Clearing all six errors first keeps messages from an earlier attempt from lingering on
        // fields that are now valid.
        lastNameEditText.setError(null);
        signupUsernameEditText.setError(null);
        signupPasswordEditText.setError(null);
        signupConfirmPasswordEditText.setError(null);
        emailEditText.setError(null);

        // Store values at the time of the signup attempt.
        String firstName = firstNameEditText.getText().toString();
        String lastName = lastNameEditText.getText().toString();
        String username = signupUsernameEditText.getText().toString();
        String password = signupPasswordEditText.getText().toString();
        String confirmPassword = signupConfirmPasswordEditText.getText().toString();
        String email = emailEditText.getText().toString();

        // cancel becomes true together with the first assignment of focusView, so focusView is
        // non-null whenever cancel is true; later checks still set their error text but do not
        // move the focus target.
        boolean cancel = false;
        View focusView = null;

        // Every invalid field gets its error; focus goes to the first one.
        if (TextUtils.isEmpty(firstName)) {
            firstNameEditText.setError("First name required");
            focusView = firstNameEditText;
            cancel = true;
        }
        if (TextUtils.isEmpty(lastName)) {
            lastNameEditText.setError("Last name required");
            if (!cancel) {
                focusView = lastNameEditText;
                cancel = true;
            }
        }
        if (TextUtils.isEmpty(username)) {
            signupUsernameEditText.setError("Username required");
            if (!cancel) {
                focusView = signupUsernameEditText;
                cancel = true;
            }
        }
        // isValidEmail is reached only for non-empty text, so an empty field gets "Email required"
        // and a filled one that fails the pattern gets "Email is invalid".
        if (TextUtils.isEmpty(email) || !isValidEmail(email)) {
            if (TextUtils.isEmpty(email)) {
                emailEditText.setError("Email required");
            } else if (!isValidEmail(email)) {
                emailEditText.setError("Email is invalid");
            }
            if (!cancel) {
                focusView = emailEditText;
                cancel = true;
            }
        }
        if (TextUtils.isEmpty(password)) {
            signupPasswordEditText.setError("Password required");
            if (!cancel) {
                focusView = signupPasswordEditText;
                cancel = true;
            }
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            signupConfirmPasswordEditText.setError("Password required");
            if (!cancel) {
                focusView = signupConfirmPasswordEditText;
                cancel = true;
            }
        }
        // This check runs after the empty checks and can overwrite their text: with password "abc"
        // and an empty confirmation, the confirm field first gets "Password required", then both
        // fields get "Passwords do not match".
        if (!TextUtils.equals(password, confirmPassword)) {
            signupPasswordEditText.setError("Passwords do not match");
            signupConfirmPasswordEditText.setError("Passwords do not match");
            if (!cancel) {
                focusView = signupConfirmPasswordEditText;
                cancel = true;
            }
        }

        // The keyboard is closed on both outcomes so the focused error field or the spinner is not
        // covered.
        closeKeyboardIfOpen();

        if (cancel) {
            // There was an error; don't attempt signup and focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // Create and save the SignupParams object
            SignupParams signupParams = new SignupParams();
            // The params carry username, password, names and email; the confirmation is only
            // compared locally and is not sent.
            signupParams.setUsername(username);
            signupParams.setPassword(password);
            signupParams.setFirstName(firstName);
            signupParams.setLastName(lastName);
            signupParams.setEmail(email);

            //There are no new errors, so show a progress spinner.
            showProgress(true);

            try {
                // The username is passed as the identity stored with the token; if doSignup
                // throws, the spinner is hidden so the form can be used again.
                doSignup(signupParams, username);
            } catch (AccessTokenExpiredException e) {
                showProgress(false);
            }
        }
    }

    /**
     * Returns false for null or empty input before testing against the platform's email pattern.
     */
    public boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target)
                .matches();
    }

    /**
     * Every handler path hides the spinner first. The success path then stores the token only when
     * the body holds no reported error, no 2FA is requested and the response is non-null; in all
     * other outcomes the activity stays open.
     */
    private void doSignup(SignupParams signupParams, final String emailOrUserName)
            throws AccessTokenExpiredException {
        ApiRequest request = new ApiRequest(this);
        request.post("auth/create_account", signupParams,
                new JsonApiResponseHandler(false) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        showProgress(false);

                        // Processing continues only when the helper returns false for this body;
                        // otherwise the activity stays on the form with the spinner already
                        // hidden.
                        if (!Utility.handleErrorFromSuccessResponse(response)) {

                            if (response != null) {
                                LoginResponseParser parser = new LoginResponseParser();
                                parser.parseResponse(response, headers);
                                // When the server asks for two-factor authentication, an alert is
                                // shown and no token is saved, so the user remains on this screen.
                                if (parser.getTwoFaRequired()) {
                                    Utility.showAlert(SignUpActivity.this, "2FA Not Currently Supported", "2FA is not supported in this alpha version yet.");
                                } else {
                                    //save access token, API user
                                    AuthManager.setOAuthTokens(getApplicationContext(),
                                            parser.getoAuthAccessToken(), emailOrUserName);
                                    // An empty intent with RESULT_OK tells the launching activity
                                    // that the account was created and the user is signed in.
                                    Intent returnIntent = new Intent();
                                    setResult(Activity.RESULT_OK, returnIntent);
                                    finish();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable error) {
                        super.onFailure(statusCode, headers, responseString, error);

                        showProgress(false);
                        // This overload handles non-JSON failure bodies, which carry no error
                        // codes, so only the generic request-failed message is shown.
                        Utility.showErrorAlert(SignUpActivity.this,
                                getString(R.string.request_failed));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, e, errorResponse);

                        showProgress(false);
                        // 401 and 403 are answered with the verify-password alert before any
                        // parsing; all other statuses go through ErrorParser.
                        if (statusCode == 401 || statusCode == 403) {
                            Utility.showAlert(SignUpActivity.this, getString(R.string.login_error),
                                    getString(R.string.please_verify_password));
                        } else {
                            ErrorParser parser = new ErrorParser();
                            parser.parseResponse(errorResponse);

                            //check if one of the known errors
                            MessageToFieldPair knownError = errorMapping.get(parser.getFirstErrorCode());

                            //Find which edit text to apply the error message to.
                            if (knownError != null) {
                                // Focusing before setting the error lets the message appear on the
                                // field the user is now in.
                                knownError.getEditTextField().requestFocus();
                                knownError.getEditTextField().setError(knownError.getMessage());
                            } else { //if its not in the map, do it the old fashion way
                                // Messages are combined by the parser; when that yields an empty
                                // string, the generic request-failed text is shown instead.
                                String errorMsg = parser.getErrorResponseMessages(true);
                                Utility.showErrorAlert(SignUpActivity.this,
                                                       (errorMsg.length() > 0)
                                                       ? errorMsg : getString(
                                                               R.string.request_failed));
                            }
                        }
                    }
                });
    }

    private void showProgress(final boolean show) {
        // Swaps the fields layout and the progress view using the platform's short animation
        // duration; true shows the spinner, false restores the form.
        Utility.showAnimatedView(show, mFieldsLayout, mProgressView,
                                 getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    @Override
    public void onClick(View v) {
        // Only the create-account button is handled; clicks from any other view fall through the
        // switch and are ignored.
        switch (v.getId()) {
            case R.id.create_account_button:
                attemptSignup();
                break;
        }
    }
}
