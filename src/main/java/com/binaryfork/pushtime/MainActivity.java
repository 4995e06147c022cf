/*
 * Runs the login screen and its Google+ linking flow. It blocks use once thirty or more days have
 * passed since install. Otherwise it skips ahead when a Parse user is already cached, or signs a
 * user in by Parse username and password, Twitter, Facebook or a Google account. Launched with the
 * "gplus" extra, it sets no layout and instead attaches Google profile data to the current user,
 * using the Google account name as the email when the user has none. onAuth and onAuthFail toggle
 * the controls and progress bar around each request. Each successful path ends in onLogin, which
 * passes a newAccount flag to Intents.onLogin.
 */
package com.binaryfork.pushtime;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.binaryfork.pushtime.auth.GoogleApiClientActivity;
import com.binaryfork.pushtime.auth.GoogleAuthActivity;
import com.binaryfork.pushtime.dialogs.DialogWarning;
import com.binaryfork.pushtime.network.ParseAnalyticsHelper;
import com.binaryfork.pushtime.network.ParseCallsUser;
import com.binaryfork.pushtime.network.ParseCloudCalls;
import com.binaryfork.pushtime.utils.Dr;
import com.binaryfork.pushtime.utils.Toasts;
import com.binaryfork.pushtime.utils.Util;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class MainActivity extends GoogleApiClientActivity
{
    private View loginButton;
    private View progressBar;
    private SignInButton googleLogin;
    private EditText usernameField;
    private EditText passwordField;
    private EditText emailField;
    private View signinButton;

    private String username;
    private String password;
    private String email;

    /**
     * Set on the "gplus" path when the current user already has an email; onConnected then only
     * saves Google profile fields to that user.
     */
    private boolean connectExistingGoogleAccountToGplus;
    /**
     * Set on the "gplus" path when the user has no email; onConnected then stores the Google
     * account name as the user's email before saving.
     */
    private boolean addEmailToAccount;

    /**
     * Used by the callbacks in onConnected and saveUser as the context to start from and the
     * activity to finish; assigned in onCreate and again in onResume.
     */
    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Crashlytics.start(this);
        ParseAnalyticsHelper.trackOpened(getIntent());

        // An expired trial shows a blocking dialog and stops setup here, so no layout is set and
        // every view field stays null; the inherited client field is cleared too.
        if (trialExpired())
        {
            mGoogleApiClient = null;
            return;
        }

        activity = this;

        // The "gplus" flow works on the current Parse user without the login layout, and an empty
        // email decides whether the Google account also supplies the email.
        if (getIntent().getBooleanExtra("gplus", false))
        {
            if (TextUtils.isEmpty(ParseCallsUser.getEmail()))
            {
                addEmailToAccount = true;
                onClickGooglePlusSignIn();
            }
            else
            {
                connectExistingGoogleAccountToGplus = true;
                connectGmailAccount();
            }
            return;
        }

        // A cached Parse session skips the login form entirely and goes straight on as an existing
        // account.
        if (ParseUser.getCurrentUser() != null)
        {
            onLogin();
            return;
        }

        setContentView(R.layout.activity_login);
        signinButton = findViewById(R.id.signinButton);
        loginButton = findViewById(R.id.loginButton);
        googleLogin = (SignInButton) findViewById(R.id.googleLogin);
        googleLogin.setColorScheme(1);
        googleLogin.setSize(1);
        usernameField = (EditText) findViewById(R.id.loginUsername);
        passwordField = (EditText) findViewById(R.id.loginPassword);
        emailField = (EditText) findViewById(R.id.loginEmail);
        progressBar = findViewById(R.id.progressBar);

        // onAuth disables the controls before Google sign-in starts, so a second tap cannot start
        // another attempt until onAuthFail re-enables them.
        googleLogin.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                onAuth();
                onClickGooglePlusSignIn();
            }
        });
    }

    /**
     * Counts whole days from the package's first install time to now, and 30 or more means
     * expired. If the package lookup fails, installed stays 0 and the install date becomes the
     * epoch, so the count is far past 30. On expiry a warning dialog offers a button that opens
     * the app's store page.
     */
    private boolean trialExpired()
    {
        long installed = 0;
        try
        {
            installed = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        DateTime installDate = new DateTime(installed);
        DateTime currentDate = new DateTime();

        // Only whole days count: an install 29 days and 23 hours ago gives 29 and is not expired,
        // while one exactly 30 days ago gives 30 and is.
        int daysBetween = Days.daysBetween(installDate, currentDate).getDays();

        if (daysBetween >= 30)
        {
            DialogWarning dialogWarning = new DialogWarning(this, "Trial Expired","Purchase the full version to continue using Pushtime.", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.binaryfork.pushtime"));
                    startActivity(intent);
                }
            });
            // Returning true consumes every key so the dialog cannot be dismissed; Back is the
            // only key that does anything, and it finishes the activity.
            dialogWarning.alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                    }
                    return true;
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Rechecks the trial on every resume, so a user who crosses the 30-day mark while the activity
     * sits in the background meets the dialog on return.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        activity = this;
        if (trialExpired())
        {
            mGoogleApiClient = null;
            return;
        }
    }

    /**
     * Needs the views bound on onCreate's normal path, since it dereferences each of them.
     */
    private void onAuth()
    {
        loginButton.setEnabled(false);
        signinButton.setEnabled(false);
        googleLogin.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onAuthFail()
    {
        // the "gplus" path has no login views: back to the list it came from
        if (getIntent().getBooleanExtra("gplus", false))
        {
            finish();
            return;
        }
        loginButton.setEnabled(true);
        signinButton.setEnabled(true);
        googleLogin.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Reads and trims all three inputs into the shared username, password and email fields that
     * signUp then uses. Only the first failing rule is toasted: a username of at least 3
     * characters, then a valid email, then a password of at least 3 characters.
     */
    private boolean validateSignup()
    {
        boolean valid = false;

        username = usernameField.getText().toString().trim();
        password = passwordField.getText().toString().trim();
        email = emailField.getText().toString().trim();

        if (username == null || username.length() < 3)
        {
            Toasts.show(getApplicationContext(), "Username must be at least 3 characters");
        } else if (!isValidEmail(email))
        {
            Toasts.show(getApplicationContext(), "Email is not valid");
        } else if (password == null || password.length() < 3)
        {
            Toasts.show(getApplicationContext(), "Password must be at least 3 characters");
        } else
        {
            valid = true;
        }
        return valid;
    }

    /**
     * Either identifier satisfies the first rule. Username "ab" with a valid email passes, while
     * an empty username with an empty email fails with a single toast.
     */
    private boolean validateLogin()
    {
        boolean valid = false;

        username = usernameField.getText().toString().trim();
        password = passwordField.getText().toString().trim();
        email = emailField.getText().toString().trim();

        if ((username == null || username.length() < 3) && !isValidEmail(email))
        {
            Toasts.show(getApplicationContext(), "Enter valid username or email");
        } else if (password == null || password.length() < 3)
        {
            Toasts.show(getApplicationContext(), "Password must be at least 3 characters");
        } else
        {
            valid = true;
        }
        return valid;
    }

    /**
     * Empty or null input is rejected before the Android email pattern is applied.
     */
    public final static boolean isValidEmail(CharSequence target)
    {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void handleException(ParseException e)
    {
        Toasts.show(getApplicationContext(), e.getMessage());
    }

    /**
     * Click handler that builds a new Parse user from the validated fields. On success it passes
     * newAccount true to onLogin; on failure it re-enables the controls and toasts the error.
     */
    public void signUp(View v)
    {
        if (validateSignup())
        {
            final ParseUser user = new ParseUser();
            user.setUsername(username);
            user.setEmail(email);
            user.setPassword(password);
            onAuth();
            user.signUpInBackground(new SignUpCallback()
            {
                public void done(ParseException e)
                {
                    // Hidden before branching, so the bar is gone on both outcomes; onAuthFail
                    // hides it again on failure.
                    progressBar.setVisibility(View.GONE);
                    if (e != null)
                    {
                        onAuthFail();
                        handleException(e);
                    } else
                    {
                        onLogin(true);
                    }
                }
            });
        }
    }

    /**
     * Click handler that logs in with the validated username and password; it uses the same
     * control toggling and error toasts as signUp but reports an existing account.
     */
    public void login(View v)
    {
        if (validateLogin())
        {
            onAuth();
            ParseUser.logInInBackground(username, password, new LogInCallback()
            {
                @Override
                public void done(ParseUser parseUser, ParseException e)
                {
                    progressBar.setVisibility(View.GONE);
                    if (e != null)
                    {
                        onAuthFail();
                        handleException(e);
                    } else
                    {
                        onLogin();
                    }
                }
            });
        }
    }

    /**
     * Does not call onAuth, so the controls stay enabled during the Twitter flow. A null user
     * without an error is treated as a cancel and only logged.
     */
    public void loginTwitter(View v)
    {
        ParseTwitterUtils.logIn(this, new LogInCallback()
        {
            @Override
            public void done(ParseUser user, ParseException err)
            {
                if (err != null)
                {
                    handleException(err);
                } else if (user == null)
                {
                    Log.d("MyApp", "Uh oh. The user cancelled the Twitter login.");
                } else if (user.isNew())
                {
                    onLogin();
                    Log.d("MyApp", "User signed up and logged in through Twitter!");
                } else
                {
                    onLogin();
                    Log.d("MyApp", "User logged in through Twitter!");
                }
            }
        });
    }

    /**
     * Logs the package name and a Base64 SHA digest of each signing certificate, then starts the
     * Facebook login. A lookup failure is logged and the login still starts.
     */
    public void loginFacebook(View v)
    {
        Log.e("eee", this.getPackageName());
        try
        {
            PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("Your Tag", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e)
        {
            Log.e("e", e.toString());
        } catch (NoSuchAlgorithmException e)
        {
            Log.e("ee", e.toString());
        }

        ParseFacebookUtils.logIn(this, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException err) {
                if (user == null) {
                    Log.d("MyApp", "Uh oh. The user cancelled the Facebook login.");
                } else if (user.isNew()) {
                    onLogin();
                    Log.d("MyApp", "User signed up and logged in through Facebook!");

                } else {
                    onLogin();
                    Log.d("MyApp", "User logged in through Facebook!");
                }
            }
        });
    }

    public void loginGoogle(View v)
    {

    }

    /**
     * Entry point for existing accounts; every path except signUp reports newAccount false.
     */
    private void onLogin()
    {
        onLogin(false);
    }

    /**
     * passwordField is null when the login layout was never set, as on the cached-user and "gplus"
     * paths, so the keyboard is hidden only when the form exists.
     */
    private void onLogin(boolean newAccount)
    {
        Intents.onLogin(this, newAccount);

        if (passwordField != null)
        {
            Util.hideKeyboard(getApplicationContext(), passwordField);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs once the inherited Google client connects. It reads the account name and chooses a path
     * from the flags set in onCreate, checking the existing-account link before the add-email
     * case.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        super.onConnected(bundle);

        String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);

        if (connectExistingGoogleAccountToGplus)
        {
            saveUser(ParseUser.getCurrentUser());
            return;
        }

        if (addEmailToAccount)
        {
            ParseUser user = ParseUser.getCurrentUser();
            user.setEmail(accountName);
            saveUser(user);
            return;
        }

        // Normal sign-in: a cloud function looks up a session token by the Google account name. A
        // token makes that user current and saves the profile data onto it. An empty token sends
        // the name, the email and any cover and picture URLs to GoogleAuthActivity and finishes
        // this activity.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("email", accountName);
        ParseCloudCalls.getUserSession(params, new FunctionCallback<String>()
        {
            @Override
            public void done(String sessionToken, ParseException e)
            {
                if (e != null)
                {
                    onAuthFail();
                    handleException(e);
                } else if (!TextUtils.isEmpty(sessionToken))
                {
                    ParseUser.becomeInBackground(sessionToken, new LogInCallback()
                    {
                        @Override
                        public void done(ParseUser parseUser, ParseException e)
                        {
                            if (e != null)
                            {
                                Dr.e(e.getMessage());
                                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                onAuthFail();
                            } else
                            {
                                saveUser(parseUser);
                            }
                        }
                    });
                } else
                {
                    Intent intent = new Intent(activity, GoogleAuthActivity.class);
                    intent.putExtra("username", currentPerson.getDisplayName());
                    intent.putExtra("email", accountName);

                    Person.Cover cover = currentPerson.getCover();
                    // Cover and image are optional on the profile, so their extras are added only
                    // when present.
                    if (cover != null)
                        intent.putExtra("cover", cover.getCoverPhoto().getUrl());

                    Person.Image image = currentPerson.getImage();
                    if (image != null)
                        intent.putExtra("picture", currentPerson.getImage().getUrl());
                    startActivity(intent);
                    activity.finish();
                }
            }
        });
    }

    /**
     * Needs the inherited currentPerson to be non-null. Copies the cover URL and picture when
     * present, plus the display name, onto the user and sets hasgplus to true before saving
     * through ParseCallsUser. Success goes to onLogin; failure toasts the error and goes back to
     * the push list through Intents.
     */
    private void saveUser(ParseUser user)
    {
        Person.Cover cover = currentPerson.getCover();
        if (cover != null)
        {
            user.put("cover", cover.getCoverPhoto().getUrl());
        }
        Person.Image image = currentPerson.getImage();
        if (image != null)
        {
            user.put("picture", image.getUrl());
        }

        user.put("gplusname", currentPerson.getDisplayName());
        user.put("hasgplus", true);

        SaveCallback saveCallback = new SaveCallback()
        {
            @Override
            public void done(ParseException e)
            {
                if (e != null)
                {
                    Dr.e(e.getMessage());
                    Toasts.show(activity, e.getMessage());
                    Intents.backToPushList(activity);
                } else
                {
                    onLogin();
                }
            }
        };
        ParseCallsUser.saveUser(user, saveCallback);
    }
}
