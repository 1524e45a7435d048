/*
 * Shows a payment QR card that pops in with a scale-and-rotate animation and closes as soon as the
 * activity is paused. It takes a ready-made QR image and user name from intent extras.
 * Alternatively, when launched with the INTENT_PBA_CREATE action and no extras, it builds the code
 * itself from the private account's person id and a UTC time read off the main thread. If no
 * private account exists in that second path, the activity finishes.
 */
package com.Renrivo.android.slitte;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.Renrivo.android.account.api.models.Account;
import com.Renrivo.android.barcode.core.BarcodeUtils;
import com.Renrivo.android.helpers.QRCodeValueGenerator;
import com.Renrivo.android.slitte.manager.AccountManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TimeManager;
import com.Renrivo.android.slitte.widgets.FontFitTextView;
import com.Renrivo.android.utils.thread.TaskExecutor;

/**
 * The activity to show the pay by app card
 */
public class PayByAppCardActivity extends Activity {

    /**
     * Keys for the two extras; INTENT_PBA_CREATE is compared with the intent action, not used as
     * an extra key.
     */
    public static final String INTENT_QR_CODE_DATA = "INTENT_QR_CODE_DATA";
    public static final String INTENT_USERNAME_DATA = "INTENT_USERNAME_DATA";
    public static final String INTENT_PBA_CREATE = "INTENT_PBA_CREATE";

    private LinearLayout m_rlPayByAppCard;
    private ImageView m_ivQRCodeWidget;
    private FontFitTextView m_tvQRCodeUserName;

    private RelativeLayout m_rlPayByAppContainer;
    private RelativeLayout m_rlPBAIconUserNameContainer;


    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paybyappcard);

        m_rlPayByAppCard = (LinearLayout) findViewById(R.id.rlPayByAppCard);
        m_ivQRCodeWidget = (ImageView) findViewById(R.id.ivQRCodeWidget);
        m_tvQRCodeUserName = (FontFitTextView) findViewById(R.id.tvQRCodeUserName);
        m_rlPayByAppContainer = (RelativeLayout) findViewById(R.id.rlPayByAppContainer);
        m_rlPBAIconUserNameContainer = (RelativeLayout) findViewById(R.id.rlPBAIconUserNameContainer);

        boolean isPBACreate = false;

        // Extras take precedence: the create action is checked only when the intent carries no
        // extras. If there are extras but neither key is present, the card shows no code and no
        // name.
        if(this.getIntent() != null && this.getIntent().getExtras() != null){
            if (this.getIntent().hasExtra(INTENT_QR_CODE_DATA)) {
                byte[] imageData = this.getIntent().getByteArrayExtra(INTENT_QR_CODE_DATA);
                // The bytes are decoded as a compressed image and shown as is; no QR code is
                // generated in this path.
                Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                m_ivQRCodeWidget.setImageBitmap(bmp);
            }
            if (this.getIntent().hasExtra(INTENT_USERNAME_DATA)) {
                m_tvQRCodeUserName.setText(this.getIntent().getStringExtra(INTENT_USERNAME_DATA));
            }
        } else if(this.getIntent() != null && this.getIntent().getAction() != null && this.getIntent().getAction().equalsIgnoreCase(INTENT_PBA_CREATE)){


            final Account account = AccountManager.getInstance().getAccount(AccountManager.ACCOUNT_TYPE.PRIVATE);

            if(account != null){
                final String name = LoginManager.getInstance().getName();
                m_tvQRCodeUserName.setText(name);

                // The UTC time is read in doInBackground, and the QR code is built in
                // onPostExecute, which runs on the UI thread, so the image view is only touched
                // there.
                TaskExecutor.executeAsyncTask(new AsyncTask<String, Void, Long>() {
                    @Override
                    protected Long doInBackground(String... arr) {
                        return TimeManager.getInstance().getUTCTime();
                    }

                    @Override
                    protected void onPostExecute(Long utcTime) {

                        QRCodeValueGenerator qrCodeValueGenerator = new QRCodeValueGenerator();
                        qrCodeValueGenerator.PersonID = account.getPersonId();
                        qrCodeValueGenerator.Timestamp = utcTime;

                        // These start values are always overwritten below: 200×200 below API 11
                        // and 400×400 otherwise.
                        int bitmapHeight = 200;
                        int bitmapWidth = 200;

                        // smaller code bitmap below Honeycomb
                        if (Build.VERSION.SDK_INT < 11) {
                            bitmapWidth = bitmapHeight = 200;
                        } else {
                            bitmapWidth = bitmapHeight = 400;
                        }
                        m_ivQRCodeWidget.setImageBitmap(BarcodeUtils.createQRCode(qrCodeValueGenerator.encodeForAccount(), bitmapWidth, bitmapHeight));
                    }
                }, "");

            } else {
                // Finishing doesn't return from onCreate, so the animations below are still set up
                // before the activity closes.
                this.finish();
            }

            isPBACreate = true;
        }

        // Karte zuerst um -90° drehen
        Animation _rotateCard = new RotateAnimation(0, -90, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        _rotateCard.setFillAfter(true);
        _rotateCard.setDuration(1);
        m_rlPayByAppCard.startAnimation(_rotateCard);


        AnimationSet s = new AnimationSet(true);
        // The pop-in scales from 0 to full size while rotating from -90° back to 0 around the
        // card's centre. It takes 500 ms for a passed-in code but only 1 ms in the create path, so
        // there the card appears at once.
        s.setDuration(isPBACreate ? 1 : 500);
        s.setFillAfter(true);
        s.addAnimation(new ScaleAnimation(0,1,0,1,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        s.addAnimation(new RotateAnimation(-90 , 0 , Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f));
        s.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The container background is set only after the card animation ends.
                m_rlPayByAppContainer.setBackgroundColor(Color.parseColor("#AA000000"));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        m_rlPayByAppCard.startAnimation(s);

    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Finishing on every pause closes the card whenever it leaves the foreground, so showing
        // it again needs a new launch.
        finish();
    }

}
