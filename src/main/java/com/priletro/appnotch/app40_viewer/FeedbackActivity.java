/*
 * Shows a feedback form and sends its four trimmed fields through WebService.processFeedBack on a
 * background AsyncTask. sendClick checks the fields and starts SendTask. On success the task
 * closes the screen; on failure it shows an error toast and leaves the form open.
 */
package com.priletro.appnotch.app40_viewer;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import appnotch.sec.qqm9384.R;

public class FeedbackActivity extends Activity
{
	@Override
    public void onCreate(Bundle b)
    {
	    super.onCreate(b);
	    setContentView(R.layout.feedback);	    
    }

	public class SendTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{			
			// The four params arrive in the order sendClick passes them: email, name, subject,
			// comments.
			return WebService.processFeedBack(FeedbackActivity.this, params[0], params[1], params[2], params[3]);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if(result)
			{
				Toast.makeText(FeedbackActivity.this, R.string.feedbackSent, Toast.LENGTH_SHORT).show();
				
				finish();
			}
			else				
				Toast.makeText(FeedbackActivity.this, R.string.errorFeedback, Toast.LENGTH_SHORT).show();
		}		
	}
	
    public void sendClick(View v)
    {
    	String name = ((EditText)findViewById(R.id.txtFrom)).getText().toString().trim();
    	String email  = ((EditText)findViewById(R.id.txtEmail)).getText().toString().trim();
    	
    	String subject  = ((EditText)findViewById(R.id.txtSubject)).getText().toString().trim();
    	String comments  = ((EditText)findViewById(R.id.txtComments)).getText().toString().trim();
    	
    	// Each field is trimmed first, so input made only of spaces counts as empty and nothing is
    	// sent.
    	if(comments.equals("") || name.equals("") || email.equals("") || subject.equals(""))
    		Toast.makeText(this, R.string.fieldsEmpty, Toast.LENGTH_SHORT).show();
    	else
    		new SendTask().execute(email, name, subject, comments);
    }

    public void cancelClick(View v)
    {
    	finish();
    }
}
