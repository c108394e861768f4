/*
 * Shows a registration dialog that checks the password fields locally, then calls
 * coreusuarios.register and reacts to the server's answer. Views come from the autowire
 * annotations, and postCreate attaches the listeners. On success the returned user gets the
 * remember-me flag and the typed password, is stored on the Application and in result, and the
 * dialog closes. dismiss then passes result to the DismissListener, so the listener gets null
 * unless a registration succeeded. Failure messages become field errors or message boxes.
 */
package com.dalmevan.manga_reader;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;

import com.autowire.AndroidLayout;
import com.autowire.AndroidView;
import com.autowire.BaseAutowireDialogFragment;
import com.jalnenor.MEditText;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.coreusuarios;

import java.util.Locale;

@AndroidLayout(R.layout.iu_menu_register)
public class iuMenuRegister extends BaseAutowireDialogFragment {
    @AndroidView(R.id.chk_rememberme)
    CheckBox chkRememberme;

    @AndroidView(R.id.btn_login)
    AppCompatButton btnLogin;


    @AndroidView(R.id.input_username)
    MEditText txtUserName;

    @AndroidView(R.id.input_email)
    MEditText txtEmail;

    @AndroidView(R.id.input_password)
    MEditText txtPass;

    @AndroidView(R.id.input_password_again)
    MEditText txtPassAgain;


    /**
     * Stays null until a registration succeeds and is handed to the listener in dismiss.
     */
    coreusuarios result;

    /**
     * A no-op default, so dismiss can call the listener even if setDismissListener was never used.
     */
    DismissListener mDismissListener = new DismissListener() {
        @Override
        public void onDismis(coreusuarios user) {

        }
    };

    public static iuMenuRegister newInstance() {
        Bundle args = new Bundle();
        iuMenuRegister fragment = new iuMenuRegister();
        fragment.setArguments(args);
        return fragment;
    }

    public void setDismissListener(DismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after the dialog is dismissed, so the listener always fires, with a user or with
        // null.
        mDismissListener.onDismis(result);
    }


    /**
     * pass and username are copied into their input fields in postCreate.
     */
    public String email="";
    public String pass="";
    public String username="";

    // Toggles password visibility when the right drawable is tapped
    MEditText.DrawableClickListener showPassClick = new MEditText.DrawableClickListener() {
        // One flag is shared by both password fields, so tapping the icon on either field shows or
        // hides both together. It starts hidden.
        boolean hide=true;
        @Override
        public void onClick(MEditText sender, DrawablePosition target) {
            switch (target) {

                case RIGHT:
                    hide = !hide;
                    if(hide) {
                        txtPass.setTransformationMethod(new PasswordTransformationMethod());
                        txtPassAgain.setTransformationMethod(new PasswordTransformationMethod());
                    }
                    else{
                        // A null transformation shows the password as plain text.
                        txtPass.setTransformationMethod(null);
                        txtPassAgain.setTransformationMethod(null);
                    }

                    break;


            }
        }
    };

    /**
     * Uses the annotated views, so it relies on the base class binding them before calling it.
     */
    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup root) {

        txtPass.setText(pass);
        txtUserName.setText(username);

        txtPass.setDrawableClickListener(showPassClick);
        txtPassAgain.setDrawableClickListener(showPassClick);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the errors from any earlier attempt, so only the current failure is
                // marked.
                txtPass.setError(null);
                txtPassAgain.setError(null);
                txtEmail.setError(null);
                txtUserName.setError(null);

                // The length is counted after trimming, so "  abc  " counts as 3 and fails, but
                // the untrimmed text is what gets sent.
                if(txtPass.getString().trim().length()<6){
                    txtPass.setError("Minimum length of 6 characters");
                    return;
                }

                // The fields are compared exactly, without trimming, so a trailing space in only
                // one of them counts as a mismatch.
                if(!txtPass.getString().equals(txtPassAgain.getString())){
                    txtPassAgain.setError("Password didn't match");
                    return;
                }

                // The progress dialog is not cancelable, which blocks a second tap while the
                // request runs. onUserInfoRecived and onError both dismiss it.
                final ProgressDialog progress = ProgressDialog.show(getActivity(), "Login",
                        "Please wait ...", true);
                progress.setCancelable(false);
                // Made final so the callback can store the typed password on the returned user.
                final String pass = txtPass.getText().toString();
                coreusuarios.register(txtUserName.getString(), txtEmail.getString(), txtPass.getString(), new coreusuarios.GetUserListener() {
                    @Override
                    public void onUserInfoRecived(coreusuarios user, String message) {
                        progress.dismiss();
                        if (user != null) {
                            user.rememberMe = chkRememberme.isChecked();
                            user.pass = pass;
                            Application.getInstance().setUser(user);
                            result = user;
                            dismiss();
                        }else{
                            // Server messages are matched ignoring case, and anything not
                            // recognised falls through to the generic error.
                            if("USERNAME_TAKEN".equalsIgnoreCase(message)){
                                txtUserName.setError("This name is in use");
                            }else if("Account not activated".equalsIgnoreCase(message)){
                                // The activation text is a format string filled with the support
                                // address.
                                Sistema.showMessage("Activate account", String.format(Locale.getDefault(), getString(R.string.activate_account), getString(R.string.supportmail)));
                            }else if("EMAIL_INVALID".equalsIgnoreCase(message)){
                                txtEmail.setError(getString(R.string.email_invalid));
                            }else{
                                Sistema.showMessage("Register Error", "Please, try later.");
                            }
                        }
                    }

                    @Override
                    public void onError(String message) {
                        progress.dismiss();
                        Sistema.showMessage("Register Error", "Please, try later.");
                    }

                    @Override
                    public void complete(coreusuarios user, String message) {

                    }
                });

            }
        });
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requesting no title has to happen before the dialog's content is set, so it is done
        // right after the dialog is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;


    }



    public interface DismissListener {
        public void onDismis(coreusuarios user);
    }
}
