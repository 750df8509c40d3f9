/*
 * Shows a login dialog with username and password fields, an optional "remember login" checkbox
 * and optional register and forgot-password links. The host configures it through the constructor
 * and setters before onCreateDialog runs, because that method reads the listeners and the remember
 * flag once, when it builds the views. A valid login click disables the button, shows progress and
 * hands the entered values to the login listener. The dialog then stays in that state until the
 * caller invokes setDialogState with IDLE_STATE, optionally passing an error message to show.
 */
package com.ixvatro.MdvCompanion.fragments.dialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;

public class LoginDialog extends DialogFragment
{
    /**
     * The two accepted values for setDialogState, which compares them with equals; any other
     * string is ignored there.
     */
    public static String IDLE_STATE     = "IDLE_STATE";
    public static String PROGRESS_STATE = "PROGRESS_STATE";

    public interface OnLoginButtonClickListener
    {
        /**
         * rememberLogin is null when the remember checkbox was not enabled, otherwise the
         * checkbox's current value.
         */
        public void onLoginButtonClicked(  LoginDialog loginDialog
                                         , String username
                                         , String password
                                         , @Nullable Boolean rememberLogin );
    }

    public interface OnRegisterButtonClickListener
    {
        public void onRegisterButtonClicked(  );
    }

    public interface OnForgotPasswordButtonClickListener
    {
        public void onForgotPasswordButtonClicked(  );
    }

    private OnLoginButtonClickListener          loginButtonClickListener;

    private OnRegisterButtonClickListener       registerButtonClickListener;

    private OnForgotPasswordButtonClickListener forgotPasswordButtonClickListener;

    /**
     * Stays -1 only until a constructor runs; both constructors end up setting it to the login
     * layout.
     */
    int     resIdDialogLayout       = -1;

    /**
     * Read only in onCreateDialog, so enableRememberLoginCheck has to be called before the dialog
     * is created.
     */
    private boolean isRememberLoginCheckEnabled = false;

    /**
     * Three states: null means the checkbox is hidden, and false or true mirror the checkbox once
     * it is enabled.
     */
    private Boolean shouldRememberLogin = null;

    // UI controls
    private TextInputEditText inputUsername;

    private TextInputEditText inputPassword;

    private AppCompatButton   loginButton;

    private TextView          errorTextView;

    private View              progressBar;

    private String            dialogState       = IDLE_STATE;

    /**
     * Leaves the login listener null, so a valid login click only switches the dialog to the
     * progress state.
     */
    public LoginDialog( )
    {
        this( null );
    }

    public LoginDialog( OnLoginButtonClickListener listener )
    {
        loginButtonClickListener = listener;
        resIdDialogLayout        = R.layout.booking_login_dialog;
    }

    /**
     * Must be set before onCreateDialog; if it is still null then, the register link is hidden.
     */
    public void setOnRegisterButtonClickListener( OnRegisterButtonClickListener listener )
    {
        registerButtonClickListener = listener;
    }

    /**
     * Same rule as the register listener: if it is null when the dialog is built, the link is
     * hidden.
     */
    public void setOnForgotPasswordButtonClickListener( OnForgotPasswordButtonClickListener listener )
    {
        forgotPasswordButtonClickListener = listener;
    }

    public void enableRememberLoginCheck( )
    {
        isRememberLoginCheckEnabled = true;
    }

    @Override
    public @NonNull Dialog onCreateDialog( Bundle savedInstanceState )
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity( ) );

        // Get the layout inflater
        LayoutInflater inflater   = getActivity( ).getLayoutInflater( );
        // Inflated without a parent because the AlertDialog supplies the container once setView is
        // called.
        View           rootView   = inflater.inflate( resIdDialogLayout, null );
        builder.setView( rootView );

        // Create the AlertDialog object
        final AlertDialog dialog = builder.create( );

        // ************************
        // UI controls
        // ************************

        // Get reference to the UI components
        inputUsername = ( TextInputEditText ) rootView.findViewById( R.id.input_username );

        // Forces the soft keyboard to show whenever the username field gains focus inside the
        // dialog window.
        inputUsername.setOnFocusChangeListener( new View.OnFocusChangeListener( )
        {
            @Override
            public void onFocusChange( View v, boolean hasFocus )
            {
                if ( hasFocus )
                {
                    Window window = dialog.getWindow( );
                    window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
                }
            }
        } );

        inputPassword = ( TextInputEditText ) rootView.findViewById( R.id.input_password );

        loginButton   = ( AppCompatButton   ) rootView.findViewById( R.id.btn_login );

        loginButton.setOnClickListener( new View.OnClickListener( )
        {
            @Override
            public void onClick( View v )
            {
                // validate checks both fields before returning, so both error hints can appear at
                // once.
                if ( !validate( ) )
                {
                    return;
                }

                // Switching to progress first disables the login button, so repeated taps cannot
                // send a second request while the first one runs.
                setDialogState( LoginDialog.PROGRESS_STATE );

                if ( loginButtonClickListener != null )
                {
                    loginButtonClickListener.onLoginButtonClicked( LoginDialog.this
                                                                 , inputUsername.getText( ).toString( )
                                                                 , inputPassword.getText( ).toString( )
                                                                 , shouldRememberLogin );

                    // The keyboard is hidden only when a listener received the login; otherwise it
                    // stays open.
                    hideSoftKeyboard( dialog );
                }
            }
        } );

        final CheckBox rememberLogin = ( CheckBox ) rootView.findViewById( R.id.checkbox_stay_logged_in );

        // The checkbox listener is attached only here, which keeps shouldRememberLogin null when
        // the feature is off.
        if ( isRememberLoginCheckEnabled )
        {
            shouldRememberLogin = false;

            rememberLogin.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener( )
            {
                @Override
                public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
                {
                    shouldRememberLogin = isChecked;
                }
            } );
        }
        else
        {
            rememberLogin.setVisibility( View.GONE );
        }

        View registerButton = rootView.findViewById( R.id.link_signup );

        if ( registerButtonClickListener != null )
        {
            registerButton.setOnClickListener( new View.OnClickListener( )
            {
                @Override
                public void onClick( View view )
                {
                    registerButtonClickListener.onRegisterButtonClicked( );
                    // The dialog closes after the callback, so the host must open any follow-up
                    // screen itself.
                    dialog.dismiss( );
                }
            } );
        }
        else
        {
            registerButton.setVisibility( View.GONE );
        }

        View forgotPasswordButton = rootView.findViewById( R.id.link_forgot_password );

        if ( forgotPasswordButtonClickListener != null )
        {
            forgotPasswordButton.setOnClickListener( new View.OnClickListener( )
            {
                @Override
                public void onClick( View view )
                {
                    forgotPasswordButtonClickListener.onForgotPasswordButtonClicked( );
                    dialog.dismiss( );
                }
            } );
        }
        else
        {
            forgotPasswordButton.setVisibility( View.GONE );
        }

        progressBar = rootView.findViewById( R.id.progress_bar   );
        errorTextView = ( TextView ) rootView.findViewById( R.id.error_message );

        dialog.setOnDismissListener( new DialogInterface.OnDismissListener( )
        {
            @Override
            public void onDismiss( DialogInterface dialog )
            {
            }
        } );

        // Only taps outside the dialog are blocked from closing it.
        dialog.setCanceledOnTouchOutside( false );
        return dialog;
    }

    /**
     * Hides the keyboard only if an input method is active and some view in the dialog currently
     * has focus.
     */
    protected void hideSoftKeyboard( Dialog dialog )
    {
        InputMethodManager _inputManager;
        _inputManager = ( InputMethodManager ) getContext( ).getSystemService( Context.INPUT_METHOD_SERVICE );
        if ( _inputManager.isActive( ) && dialog.getCurrentFocus( ) != null )
        {
            _inputManager.hideSoftInputFromWindow( dialog.getCurrentFocus( ).getWindowToken( ), 0 );
        }
    }

    /**
     * Only empty strings fail, so a username of "  " passes. Each field's error is cleared again
     * when it becomes non-empty.
     */
    private boolean validate( )
    {
        boolean valid = true;

        String username = inputUsername.getText( ).toString( );
        String password = inputPassword.getText( ).toString( );

        if ( username.isEmpty( ) )
        {
            inputUsername.setError( I18n.get( "LoginDialog.Hint.EnterUsername" ) );
            valid = false;
        }
        else
        {
            inputUsername.setError( null );
        }

        if ( password.isEmpty( ) )
        {
            inputPassword.setError( I18n.get( "LoginDialog.Hint.EnterPasswort" ) );
            valid = false;
        }
        else
        {
            inputPassword.setError( null );
        }

        return valid;
    }

    @UiThread
    public void setDialogState( String state )
    {
        setDialogState( state, null );
    }

    /**
     * errorMessage is used only for IDLE_STATE. A null message hides the error text, and entering
     * PROGRESS_STATE always hides it.
     */
    @UiThread
    public void setDialogState( String state, @Nullable String errorMessage )
    {
        if ( IDLE_STATE.equals( state ) )
        {
            progressBar. setVisibility( View.GONE );

            if ( errorMessage != null )
            {
                errorTextView.setText( errorMessage );
                errorTextView.setVisibility( View.VISIBLE );
            }
            else
            {
                errorTextView.setVisibility( View.GONE );
            }

            loginButton. setEnabled( true );
        }
        else if ( PROGRESS_STATE.equals( state ) )
        {
            progressBar. setVisibility( View.VISIBLE );
            errorTextView.setVisibility( View.GONE );
            loginButton. setEnabled( false );
        }
    }

    /**
     * Hides the keyboard through the activity's focused view before stopping, so it does not stay
     * open after the dialog goes.
     */
    @Override
    public void onStop( )
    {
        InputMethodManager imm = ( InputMethodManager ) getActivity( ).getSystemService( Context.INPUT_METHOD_SERVICE );
        View focusedView = getActivity( ).getCurrentFocus( );
        if ( focusedView != null )
        {
            imm.hideSoftInputFromWindow( focusedView.getWindowToken( ), 0 );
        }

        super.onStop( );
    }
}
