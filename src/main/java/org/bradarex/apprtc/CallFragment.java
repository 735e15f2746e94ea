/*
 * Draws the in-call overlay: hang-up, camera, scaling, mic, speaker, report, add-friend and chat
 * controls, plus a scrolling list of chat messages. Most taps go to the host activity through
 * OnCallEvents, which is cast in onAttach, or through direct calls on CallActivity. onCreateView
 * finds the views, wires the listeners and builds the message list and chat dialog. onStart then
 * reads the fragment arguments to set the status text and hide controls that do not apply, such as
 * camera switching on an audio call. While typingMessageShown is true, the message list keeps one
 * typing indicator as its last item.
 */
package org.bradarex.apprtc;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.webrtc.RendererCommon;
import org.webrtc.RendererCommon.ScalingType;

public class CallFragment extends Fragment {
  private TextView statusText;
  private ImageButton cameraSwitchButton;
  private ImageButton scalingButton;
  private ImageButton micButton;
  private TextView captureQualityLabel;
  private SeekBar captureQualitySlider;
  private OnCallEvents callEvents;
  private RendererCommon.ScalingType scalingType;
  private RecyclerView messageList;
  private RecyclerView.LayoutManager layoutManager;
  private MessageListAdapter messageAdapter;
  /**
   * The adapter is built over this same list, so every add or remove here must be followed by the
   * matching notify call on messageAdapter.
   */
  private List<MessageListAdapter.UserMessage> messages;

  public ImageButton chatButton;
  public TextMsgDialog textMsgDialog;
  private ImageView audioIcon;
  public ImageButton speakerButton;
  public ImageButton reportButton;
  public ImageButton addFriendButton;
  private boolean isVideoCall = true;
  private boolean dialogShown = false;
  /**
   * Set in onCreateView from getActivity(), so it is null before the view is created.
   */
  private CallActivity callActivity = null;

  /**
   * True exactly while the last entry of messages is the TYPE_NOTICE_IN typing indicator;
   * addChatMessage and removeIsTypingChatMessage rely on this to find it by index.
   */
  private boolean typingMessageShown = false;
  /**
   * Cached after the first chat tap, so a later change to the stored preference is not seen by
   * this fragment.
   */
  private String identityProvider = null;

  View rootView;

  /**
   * Call control interface for container activity.
   */
  public interface OnCallEvents {
    void onCallHangUp();
    void onCameraSwitch();
    void onVideoScalingSwitch(ScalingType scalingType);
    void onCaptureFormatChange(int width, int height, int framerate);
    boolean onToggleMic();
    void sendChatMessage(String mess);
    /**
     * Receives true when the chat dialog is opened from the chat button, and false when that
     * dialog is dismissed.
     */
    void sendIsTypingMessage(boolean hide);
  }

  private void showLoginDialog()
  {

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage("You need to login through Google or Facebook to enable this feature. Would you like to enable it after this call?");
    builder.setTitle("Chat");

// Set up the buttons

    builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        CallFragment.this.onLoginEnableClicked(dialog, which);
      }
    });

    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        CallFragment.onLoginCancelClicked(dialog, which);
      }
    });

    AlertDialog dialog = builder.create();

    dialog.show();

  }


  private static void onLoginCancelClicked(DialogInterface dialog, int which) {

  }

  /**
   * Sets the activity's loginAfterCall flag and hides the chat button, so the prompt cannot be
   * opened again during this call.
   */
  private void onLoginEnableClicked(DialogInterface dialog, int which) {
    ((CallActivity) getActivity()).loginAfterCall = true;
    Toast toast = Toast.makeText(getActivity(), "You will be redirected to Login after this call.",
            Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
    toast.show();
    chatButton.setVisibility(View.INVISIBLE);
  }

  /**
   * Users whose stored identity provider is "anonymous", including those with no stored value, get
   * the login prompt; everyone else gets the text dialog and the peer is told a message is being
   * typed.
   */
  private void onChatButtonClicked(View v)
  {

    //check if user is logged in
    if(identityProvider == null)
    {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

      identityProvider= pref.getString("IDENTITY_PROVIDER", "anonymous"); // getting String

    }

    if(identityProvider.equals("anonymous"))
    {

      showLoginDialog();

    }
    else
    {
      showTextMsgDialog();
      callEvents.sendIsTypingMessage(true);

    }
  }

  private void showTextMsgDialog()
  {
    // The dialog is widened to the full display width, and the keyboard is forced open so the user
    // can type at once.
    Display display = getActivity().getWindowManager().getDefaultDisplay();

    Window window = textMsgDialog.getWindow();
    if (window == null) {
      return;
    }
    WindowManager.LayoutParams params = window.getAttributes();
    params.width = display.getWidth();
    textMsgDialog.getWindow().setAttributes(params);
    textMsgDialog.setCancelable(true);
    textMsgDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    textMsgDialog.show();

    // Cleared again by the dialog's onDismissDialog callback set up in onCreateView.
    callActivity.isTextDialogShown = true;


  }


  /**
   * TYPE_NOTICE_IN is the typing indicator, and it is always kept as the last item in the list. A
   * second one while one is shown is dropped, so there is never more than one indicator.

   */
  public void addChatMessage(String message, int type)
  {
    // the typing indicator is shown at most once
    if(type == MessageListAdapter.UserMessage.TYPE_NOTICE_IN)
    {

      if(!typingMessageShown)
      {
        typingMessageShown = true;
      }
      else
      {
        return;
      }

    }

    MessageListAdapter.UserMessage newMessage = new MessageListAdapter.UserMessage();
    newMessage.sender = message;
    newMessage.viewType = type;
    // The message text is stored in sender and a 12-hour hh:mm timestamp of the current time in
    // body.
    newMessage.body = new SimpleDateFormat("hh:mm").format(new Date());


    // Example: with [A, typing], an outgoing B is added at index 1, giving [A, B, typing], and
    // notifyItemInserted(3 - 2 = 1) refreshes only B's row.
    if(type == MessageListAdapter.UserMessage.TYPE_MESSAGE_OUT && typingMessageShown) //message sent
    {
      // insert the message second last so the typing indicator stays last

      messages.add(messages.size() - 1, newMessage);
      messageAdapter.notifyItemInserted(messages.size() - 2);

    }
    else if (type == MessageListAdapter.UserMessage.TYPE_MESSAGE_IN && typingMessageShown)
    {
      // replace the typing indicator with this message

      typingMessageShown = false;
      // Example: with [A, typing], an incoming C removes the indicator and appends C, giving [A,
      // C]; the indicator's old row 1 is reported as changed rather than removed and inserted.
      messages.remove(messages.size() - 1);
      messages.add(newMessage);
      messageAdapter.notifyItemChanged(messages.size() - 1);



    }
    else //other
    {

      // A TYPE_NOTICE_IN that got past the check above also lands here, so it becomes the last
      // item and typingMessageShown is already true.
      messages.add(newMessage);
      messageAdapter.notifyItemInserted(messages.size() - 1);

    }

    // Keeps the newest entry, or the typing indicator, in view after each change.
    messageList.scrollToPosition(messages.size() - 1);




  }

  /**
   * Stops camera, mic, chat, speaker and report taps from reaching their listeners; hang-up and
   * scaling stay active.
   */
  public void disableToggleOnButton()
  {
    cameraSwitchButton.setClickable(false);
    micButton.setClickable(false);
    chatButton.setClickable(false);
    speakerButton.setClickable(false);
    reportButton.setClickable(false);

  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must implement OnCallEvents or this cast throws; every button listener
    // below depends on callEvents being set here first.
    callEvents = (OnCallEvents) activity;
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    dialogShown = false;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_call, container, false);

    // Create UI controls.
    statusText = rootView.findViewById(R.id.call_status_text);
    ImageButton disconnectButton = rootView.findViewById(R.id.button_call_disconnect);
    cameraSwitchButton = rootView.findViewById(R.id.button_call_switch_camera);
    scalingButton = rootView.findViewById(R.id.button_call_scaling_mode);
    captureQualityLabel = rootView.findViewById(R.id.capture_format_text_call);
    captureQualitySlider = rootView.findViewById(R.id.capture_format_slider_call);
    micButton = rootView.findViewById(R.id.button_call_toggle_mic);
    audioIcon = rootView.findViewById(R.id.audio_call_icon);
    speakerButton = rootView.findViewById(R.id.button_speaker);
    reportButton = rootView.findViewById(R.id.button_report);
    addFriendButton = rootView.findViewById(R.id.button_add_friend);


    callActivity = (CallActivity) getActivity();


    if(callActivity != null) {
      // Devices whose audio manager reports no earpiece have nothing to switch to, so the speaker
      // toggle is removed.
      if (callActivity.audioManager != null && !callActivity.audioManager.hasEarpiece()) { //earpiece is for mobile devices
        speakerButton.setVisibility(View.GONE);
      }
    }


    String speakerPhonePref = PreferenceManager.getDefaultSharedPreferences(callActivity).getString("speakerphone_preference",
            "auto");


    // Speaker button icon init
     if(callActivity != null && callActivity.audioManager != null) {
       // The off icon is shown for earpiece, wired headset or a stored "false" preference; in any
       // other case the icon from the layout is left as it is.
       if (callActivity.audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE) {
         speakerButton.setBackgroundResource(R.drawable.ic_speaker_off);
       } else if (callActivity.audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.WIRED_HEADSET) {
         speakerButton.setBackgroundResource(R.drawable.ic_speaker_off);
       } else if (speakerPhonePref.equals("false")) {
         speakerButton.setBackgroundResource(R.drawable.ic_speaker_off);
       }
     }


    try {
      speakerButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {


          if( callActivity.audioManager == null)
          {
            return;
          }

          // Switches from earpiece to speakerphone and stores "auto"; from any other device it
          // goes to the earpiece and stores "false", which the icon setup above reads on the next
          // call screen.
          if (callActivity.audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE) {
            //set to speakerphone
            callActivity.audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            speakerButton.setBackgroundResource(R.drawable.ic_speaker_on);
            PreferenceManager.getDefaultSharedPreferences(callActivity).edit()
                    .putString("speakerphone_preference", "auto").apply();
          } else {
            //set to earpiece

            callActivity.audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
            speakerButton.setBackgroundResource(R.drawable.ic_speaker_off);
            PreferenceManager.getDefaultSharedPreferences(callActivity).edit()
                    .putString("speakerphone_preference", "false").apply();
          }

        }
      });
    }
    catch(Exception e)
    {
      //speaker button disabled
    }

    try
    {
      reportButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

          if(callActivity != null) {

            callActivity.reportOrBlockWithOptions();
          }
        }
      });

      addFriendButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
         if(callActivity != null )
          {
            callActivity.addFriend();
          }
        }
      });

    }
    catch(Exception e)
    {
      //no report
    }



    // Add buttons click events.
    disconnectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        callEvents.onCallHangUp();
      }
    });

    cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        callEvents.onCameraSwitch();
      }
    });

    scalingButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Flips between aspect-fill and aspect-fit, changes the icon to match the new mode and
        // passes the new mode to the activity.
        if (scalingType == ScalingType.SCALE_ASPECT_FILL) {

          scalingButton.setBackgroundResource(R.drawable.ic_scaling_fit);
          scalingType = ScalingType.SCALE_ASPECT_FIT;

        } else {

          scalingButton.setBackgroundResource(R.drawable.ic_scaling_fill);

          scalingType = ScalingType.SCALE_ASPECT_FILL;
        }
        callEvents.onVideoScalingSwitch(scalingType);
      }
    });
    // Set after the listener is registered but before any tap can arrive, so the first tap always
    // switches to SCALE_ASPECT_FIT.
    scalingType = ScalingType.SCALE_ASPECT_FILL;
    micButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        boolean enabled = callEvents.onToggleMic();
        // The button is dimmed to 30% opacity when onToggleMic reports the mic is now disabled.
        micButton.setAlpha(enabled ? 1.0f : 0.3f);
      }
    });

    messageList =  rootView.findViewById(R.id.message_list);
    layoutManager = new LinearLayoutManager(getActivity());
    messageList.setLayoutManager(layoutManager);
    messageList.scrollToPosition(0);
    messages = new ArrayList<MessageListAdapter.UserMessage>();
    messageAdapter = new MessageListAdapter(messages);
    messageList.setAdapter(messageAdapter);

    messageAdapter.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {

        // The adapter position of the pressed row is its index in messages, since the adapter was
        // built over that list.
        int messageId = messageList.getChildAdapterPosition(view);
        //copy the message to the clip board
        String textMessage = messages.get(messageId).sender;


        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);


        //check if the clipboard exists
        if(clipboard != null)
        {
          ClipData clip = ClipData.newPlainText("textmsg", textMessage);
          clipboard.setPrimaryClip(clip);

          Snackbar snack = Snackbar.make(messageList, "text message copied", Snackbar.LENGTH_SHORT);
          snack.show();
          return true;
        }



        // Returning false leaves the long press unhandled when no clipboard service is available.
        return false;

      }
    });

    chatButton = rootView.findViewById(R.id.button_chat);
    chatButton.setOnClickListener(view -> onChatButtonClicked(view));

    // The chat dialog is only created when the activity has chat enabled.
    if(callActivity.chatEnabled){
      textMsgDialog = new TextMsgDialog(callActivity, R.style.ChatDialogTheme);
      textMsgDialog.setSendListener(new TextMsgDialog.OnTextSendListener() {
        @Override
        public void onDismissDialog() {
          callActivity.isTextDialogShown = false;
          callEvents.sendIsTypingMessage(false);

        }

        @Override
        public void onTextSend(String msg) {

          //send chat message
          addChatMessage(msg, MessageListAdapter.UserMessage.TYPE_MESSAGE_OUT);
          callEvents.sendChatMessage(msg);
        }
      });
    }




    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();
    boolean captureSliderEnabled = false;
    Bundle args = getArguments();
    if (args != null) {
      String contactName = args.getString("org.bradarex.apprtc.ROOMID");
      statusText.setText(contactName);

      isVideoCall = args.getBoolean("org.bradarex.apprtc.VIDEO_CALL", true);

      if(isVideoCall) {
        // The capture quality slider can only be enabled for video calls, and only when the caller
        // passes that flag.
        captureSliderEnabled = args.getBoolean("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER",false);

      }
    }

    //Make sure user don't have an option to manually switch the camera
    if((callActivity != null && callActivity.cameraSwitchDisabled) || !isVideoCall) {
      cameraSwitchButton.setVisibility(View.GONE);
    }

    if(isVideoCall)
    {
      // The audio call icon is kept only for audio calls.
      audioIcon.setVisibility(View.GONE);
    }

    statusText.setText("Connecting...");
    if (captureSliderEnabled) {
      // The slider's changes are handled by CaptureQualityController, which is given the label and
      // the callEvents handler.
      captureQualitySlider.setOnSeekBarChangeListener(
          new CaptureQualityController(captureQualityLabel, callEvents));
    } else {
      captureQualityLabel.setVisibility(View.GONE);
      captureQualitySlider.setVisibility(View.GONE);
    }

  }

  /**
   * Removes the typing indicator and does nothing if it is not shown. Example: with [A, typing],
   * the list becomes [A], and notifyItemRemoved(1) names the indicator's old position.
   */
  public void removeIsTypingChatMessage()
  {
    //check if it is shown
    if(!typingMessageShown)
    {

      return;
    }

    typingMessageShown = false;
    messages.remove(messages.size() - 1);
    messageAdapter.notifyItemRemoved(messages.size());

  }

  public void setCallTime(String text)
  {
        // statusText is null until onCreateView has run, so calls that arrive earlier are ignored.
        if (statusText != null) {
            statusText.setText(text);
        }

  }

  public void showAudioWave()
  {
    // rootView is only set in onCreateView; before that, the wave view cannot be found and the
    // call does nothing.
    if(rootView != null)
    {
      View mAudioWaveView = rootView.findViewById(R.id.audio_wave);
      mAudioWaveView.setVisibility(View.VISIBLE);
    }

  }
}
