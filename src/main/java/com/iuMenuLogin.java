/*
 * Provides a login dialog for the app. The login button clears old field errors, shows a blocking
 * progress dialog and passes the typed name and password to coreusuarios.login. On success the
 * user is stored as the application user and kept as result, and dismiss hands it to the dismiss
 * listener. Failure messages are matched to a field error or a message box. The signup link opens
 * a register dialog, and a successful registration also completes this login.
 */
package com;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;

import com.autowire.AndroidLayout;
import com.autowire.AndroidView;
import com.autowire.BaseAutowireDialogFragment;
import com.jalnenor.MActivity;
import com.jalnenor.MEditText;
import com.jalnenor.MTextView;
import com.dalmevan.manga_reader.Application;
import com.dalmevan.manga_reader.R;
import com.dalmevan.manga_reader.iuMenuRegister;
import com.dalmevan.manga_reader.masters.Sistema;
import com.dalmevan.manga_reader.masters.coreusuarios;

import java.util.Locale;

@AndroidLayout(R.layout.iu_menu_login)
public class iuMenuLogin extends BaseAutowireDialogFragment{

    /**
     * A no-op default, so dismiss can call the listener even when setDismissListener was never
     * called.
     */
    DismissListener mDismissListener = new DismissListener() {
        @Override
        public void onDismis(coreusuarios result) {

        }
    };

    public interface DismissListener{
        void onDismis(coreusuarios result);
    }


    public static iuMenuLogin newInstance(){
        Bundle args = new Bundle();
        iuMenuLogin fragment = new iuMenuLogin();
        fragment.setArguments(args);
        return fragment;
    }


    public void setDismissListener(DismissListener listener){
        this.mDismissListener = listener;
    }

    /**
     * Stays null until a login or registration succeeds, so a dismiss before that reports null to
     * the listener.
     */
    coreusuarios result;

    @Override
    public void dismiss() {
        // The dialog closes first, then the listener receives the current result.
        super.dismiss();
        mDismissListener.onDismis(result);
    }

    @AndroidView(R.id.btn_login)
    AppCompatButton btnLogin;

    @AndroidView(R.id.link_signup)
    MTextView link_signup;

    @AndroidView(R.id.input_password)
    MEditText txtPass;

    @AndroidView(R.id.input_username)
    MEditText txtUserName;

    @AndroidView(R.id.chk_rememberme)
    CheckBox chkRememberme;

    @AndroidView(R.id.forgotpass)
    MTextView lblForgotPass;

    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup root) {

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getCurrentFocus();
                // Hides the soft keyboard using the clicked button's window token.
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Clears errors from an earlier attempt so only this attempt's error is shown.
                txtPass.setError(null);
                txtUserName.setError(null);

                // Indeterminate and not cancelable, so the user cannot retry while login runs;
                // both onUserInfoRecived and onError close it.
                final ProgressDialog progress = ProgressDialog.show(getActivity(), "Login",
                        "Please wait ...", true);
                progress.setCancelable(false);
                // Read once here so the same password is stored on the user after a successful
                // login.
                final String pass = txtPass.getText().toString();
                coreusuarios.login(txtUserName.getString(), txtPass.getString(), new coreusuarios.GetUserListener() {
                    @Override
                    public void onUserInfoRecived(coreusuarios user, String str) {
                        progress.dismiss();
                        if(user!=null) {
                            // Remember-me choice and password are put on the user before it
                            // becomes the application user.
                            user.rememberMe = chkRememberme.isChecked();
                            user.pass = pass;
                            Application.getInstance().setUser(user);
                            result = user;
                            dismiss();
                        }
                        else {
                            // Messages are matched ignoring case; for example "wrong password"
                            // puts the error on the password field, "wrong username" on the name
                            // field.
                            if("Wrong Password".equalsIgnoreCase(str)){
                                txtPass.setError("Wrong Password");
                            }
                            else if("Wrong Username".equalsIgnoreCase(str)){
                                txtUserName.setError("Wrong Username");

                            }
                            else{
                                if ("Account not activated".equalsIgnoreCase(str)) {
                                    // Fills the support address into the activate_account text
                                    // using the device's default locale.
                                    Sistema.showMessage("Activate account", String.format(Locale.getDefault(), getString(R.string.activate_account), getString(R.string.supportmail)));
                                }
                                else {
                                    // Any other message is appended to the generic failure text.
                                    Sistema.showMessage("Login", "Error Login. Try again..." + str);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String str) {
                        progress.dismiss();
                        // Transport or server errors get the same generic message, with the error
                        // text appended.
                        Sistema.showMessage("Login", "Error Login. Try again..." + str);
                    }

                    @Override
                    public void complete(coreusuarios user, String str) {

                    }
                });
            }
        });

        txtPass.setDrawableClickListener(new MEditText.DrawableClickListener() {
            // Starts true, so the first tap on the right-hand icon removes the mask and shows the
            // password, and the next tap masks it again.
            boolean hide = true;
            @Override
            public void onClick(MEditText sender, DrawablePosition target) {
                switch(target){
                    case RIGHT:
                        hide = !hide;
                        if(hide){
                            sender.setTransformationMethod(new PasswordTransformationMethod());
                        }
                        else{
                            sender.setTransformationMethod(null);
                        }
                        break;
                    // Taps on any other icon position are ignored.
                    default:
                        break;
                }
            }
        });

        lblForgotPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://reader-app.example/forums/ucp.php?mode=sendpassword"));
                startActivity(i);
            }
        });

        link_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The register dialog is prefilled with whatever name and password were typed
                // here.
                iuMenuRegister register = iuMenuRegister.newInstance();
                register.username = txtUserName.getString();
                register.pass = txtPass.getString();
                register.show(getFragmentManager(), "login");
                register.setDismissListener(new iuMenuRegister.DismissListener() {
                    @Override
                    public void onDismis(coreusuarios result) {
                        // Only a successful registration closes this dialog. The cast requires the
                        // host activity to be an MActivity; the current application user is
                        // published under "user" in its data context.
                        if(result!=null){
                            ((MActivity)getActivity()).getDefaultDataContext().set("user",  Application.getInstance().getCurrentUser());
                            iuMenuLogin.this.result = result;
                            iuMenuLogin.this.dismiss();
                        }
                    }
                });
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Removes the title bar from the dialog window.
        Dialog dialog  = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    return dialog;
    }

}
