/*
 * onCreate picks two numbers, keeps their sum and asks for it; the button's listener compares the
 * typed text with the sum and, on a match, opens a store link built from three string resources
 * and closes, otherwise shows a toast and stays.
 */
package tech.velnovel.babyquran;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

/**
 * The parents' screen: the sum of two random numbers opens the store page of the ad-free version.
 */
public class ParentsActivity extends AppCompatActivity {

  private EditText answer;
  private int sum;

  private OnClickListener answerListener = new OnClickListener() {
    public void onClick(View v) {
      // Exact text match: an empty answer, spaces or a leading zero such as 07 fail.
      if (answer.getText().toString().equals(String.valueOf(sum))) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getString(R.string.market_rate_link) +
                            getString(R.string.market_app_no_ads) + getString(R.string.utm_link)));
        startActivity(i);
        finish();
      } else {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.parents_wrong),
                       Toast.LENGTH_LONG).show();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_parents);
    Random random = new Random();
    // nextInt(9) gives 0 to 8, so each number is 1 to 9 and the sum 2 to 18.
    int a = random.nextInt(9) + 1;
    int b = random.nextInt(9) + 1;
    sum = a + b;
    ((TextView) findViewById(R.id.parents_question)).setText(getString(R.string.parents_question, a, b));
    answer = (EditText) findViewById(R.id.parents_answer);
    findViewById(R.id.parents_button).setOnClickListener(answerListener);
  }
}
