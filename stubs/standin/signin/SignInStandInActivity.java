/*
 * Stand-in for the sign-in screens of Google Sign-In and Facebook Login: one plain screen where the
 * person types an email and a name. OK answers RESULT_OK with both in the result Intent (plus the
 * extras the caller sent), back answers RESULT_CANCELED. The token both sign-ins hand on is made
 * here and parsed by the Firebase Auth stand-in.
 */
package standin.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SignInStandInActivity extends AppCompatActivity {
    private static final String TAG = SignInStandInActivity.class.getSimpleName();
    public static final String EXTRA_EMAIL = "standin.signin.email";
    public static final String EXTRA_NAME = "standin.signin.name";
    private static final String EXTRA_TITLE = "standin.signin.title";

    private EditText mTxtEmail;
    private EditText mTxtName;

    /** The Intent that opens this screen, titled with the service the person signs in to. */
    public static Intent newIntent(Context context, String title) {
        return new Intent(context, SignInStandInActivity.class).putExtra(EXTRA_TITLE, title);
    }

    /** The sign-in token of a RESULT_OK Intent: URL-encoded email, "|", URL-encoded name. */
    public static String tokenOf(Intent data) {
        try {
            return URLEncoder.encode(data.getStringExtra(EXTRA_EMAIL), "UTF-8") + "|"
                    + URLEncoder.encode(String.valueOf(data.getStringExtra(EXTRA_NAME)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        mTxtEmail = new EditText(this);
        mTxtEmail.setHint("Email");
        mTxtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mTxtName = new EditText(this);
        mTxtName.setHint("Name");
        mTxtName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        Button btnOk = new Button(this);
        btnOk.setText(android.R.string.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mTxtEmail.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    mTxtEmail.setError("Type an email");
                    return;
                }
                Intent result = new Intent().putExtras(getIntent());
                result.putExtra(EXTRA_EMAIL, email);
                result.putExtra(EXTRA_NAME, mTxtName.getText().toString().trim());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        root.addView(mTxtEmail);
        root.addView(mTxtName);
        root.addView(btnOk);
        setContentView(root);
        setResult(RESULT_CANCELED);
    }
}
