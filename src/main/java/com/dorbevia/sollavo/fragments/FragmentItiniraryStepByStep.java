/*
 * Shows one route instruction at a time from a string array passed in the fragment arguments. The
 * previous and next buttons move an index, rewrite the step title and text, and call
 * ProxyUnityToEclispe.Instance().FocusOnPathway with the new index. onActivityCreated reads the
 * arguments, starts a background thread that looks up the two destination names through BddMap,
 * and wires every button to the shared onClick listener. It also schedules a one-time pre-draw
 * toggle of the content panel through AnimPop. AnimPop reports back through
 * IAnimationCommunicator, which swaps the close button's background. The edit button passes both
 * destination ids, and whatever names have loaded so far, to ActivityItinerarySelection.
 */
package com.dorbevia.sollavo.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevia.sollavo.activity.ActivityItinerarySelection;
import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.animations.AnimPop;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;
import com.dorbevia.sollavo.data.bdd.BddMap;
import com.dorbevia.sollavo.interfaces.IAnimationCommunicator;
import com.dorbevia.sollavo.model.DestinationLightItem;

public class FragmentItiniraryStepByStep extends BaseFragmentPage implements IAnimationCommunicator
{
    private Activity _activity;
    private LinearLayout _layoutRoot;
    private LinearLayout _layoutContent;
    private Button _buttonShowItinerary;
    private Button _buttonShowFullItinerary;
    private Button _buttonClose;
    private Button _buttonNext;
    private Button _buttonPrevious;

    private TextView _textViewItinerary;
    private TextView _textViewTitleStep;

    /**
     * Zero-based position in _instructions of the step on screen; the title shows it plus one.
     */
    private int _currentInstruction;
    private String[] _instructions;

    /**
     * Flipped by toogleWindow before each pop; it starts true, so the first automatic toggle sets
     * it to false and calls popIn.
     */
    private boolean _showWindow;
    private AnimPop _animPopHandler;
    /**
     * Left and top of the content layout, read once in onActivityCreated and passed to every popIn
     * and popOut call.
     */
    private int[] _animLeftTop;

    /**
     * Destination ids from the idStart and idEnd arguments, or -1 when absent;
     * loadDestinationsName queries only when both are above -1.
     */
    private int _destinationIdA;
    private int _destinationIdB;
    /**
     * Start as empty strings and are replaced from the background thread when both lookups
     * succeed; if the ids are missing or the lookup fails, they stay empty.
     */
    private String _destinationNameA;
    private String _destinationNameB;

    @Override
    public void SetParentView(FrameLayout parent)
    {
        super.SetParentView(parent);
    }

    @Override
    protected FrameLayout GetParentView()
    {
        return super.GetParentView();
    }

    @Override
    public void Draw(boolean state)
    {
        super.Draw(state);
    }

    @Override
    public boolean onBackButtonPressed()
    {
        return super.onBackButtonPressed();
    }

    public FragmentItiniraryStepByStep()
    {
        // Required empty public constructor
    }

    /**
     * Packs the step texts and the two destination ids into the fragment arguments, so
     * onActivityCreated can read them back, also after the system recreates the fragment.
     */
    public static FragmentItiniraryStepByStep newInstance(String[] instructions, int idStart, int idEnd)
    {
        FragmentItiniraryStepByStep f = new FragmentItiniraryStepByStep();
        Bundle args = new Bundle();
        args.putStringArray("instructions", instructions);
        args.putInt("idStart", idStart);
        args.putInt("idEnd", idEnd);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _activity = getActivity();
        _destinationNameA = "";
        _destinationNameB = "";
        _animLeftTop = new int[2];
        _showWindow = true;
        _currentInstruction = 0;

        // Copies element by element into a new String array; if the key is missing, _instructions
        // stays null and updateTextAndButtons leaves the views untouched.
        Object[] temp = (Object[]) getArguments().get("instructions");
        if (temp != null)
        {
            _instructions = new String[temp.length];
            for (int i = 0; i < temp.length; i++)
            {
                _instructions[i] = (String) temp[i];
            }
        }

        _destinationIdA = getArguments().getInt("idStart", -1);
        _destinationIdB = getArguments().getInt("idEnd", -1);

        try
        {
            // The database lookup runs off the UI thread; the fields it writes are read later,
            // only when the edit button is clicked.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    loadDestinationsName();
                }
            }).start();
        }
        catch (Exception e1)
        {
        }

        // get layouts and buttons
        _layoutRoot = (LinearLayout) _activity.findViewById(R.id.layout_unity_itinerary_root);
        _layoutRoot.setAlpha(0.75f);

        _layoutContent = (LinearLayout) _activity.findViewById(R.id.layout_unity_itinerary_content);

        _buttonShowItinerary = (Button) _activity.findViewById(R.id.button_unity_itinerary_button_edit);
        _buttonShowItinerary.setOnClickListener(onClick);

        _buttonShowFullItinerary = (Button) _activity.findViewById(R.id.button_unity_itinerary_full_view);
        _buttonShowFullItinerary.setOnClickListener(onClick);

        _buttonClose = (Button) _activity.findViewById(R.id.button_unity_itinerary_close);
        _buttonClose.setOnClickListener(onClick);

        _buttonNext = (Button) _activity.findViewById(R.id.button_unity_itinerary_next);
        _buttonNext.setOnClickListener(onClick);

        _buttonPrevious = (Button) _activity.findViewById(R.id.button_unity_itinerary_previous);
        _buttonPrevious.setOnClickListener(onClick);

        _textViewItinerary = (TextView) _activity.findViewById(R.id.textView_unity_itinerary_text);
        _textViewTitleStep = (TextView) _activity.findViewById(R.id.textView_unity_itinerary_text_title_step);

        // Must run after the buttons and text views are found, since it sets all four of them.
        updateTextAndButtons();

        // set animation position
        _animLeftTop[0] = _layoutContent.getLeft();
        _animLeftTop[1] = _layoutContent.getTop();
        // AnimPop reports the start and end of each pop back to this fragment through
        // onAnimationStart and onAnimationFinish.
        _animPopHandler = new AnimPop(this, _layoutContent);

        // Only on a fresh creation: the listener fires once before the first draw of the content
        // layout, removes itself so later frames do not toggle again, and pops the panel in.
        if (savedInstanceState == null)
        {
            // animate
            ViewTreeObserver observer = _layoutContent.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    _layoutContent.getViewTreeObserver().removeOnPreDrawListener(this);
                	toogleWindow();
                    return true;
                }
            });

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_itinerary_step_by_step, container, false);
    }

    @Override
	public void onDestroy()
    {
		super.onDestroy();
	}
    
	@Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onAnimationStart(String animName, long duration)
    {
    }

    @Override
    public void onAnimationFinish(String animName, long duration)
    {
        // A finished pop-in leaves the panel visible, so the close button switches to the hide
        // image; a finished pop-out switches it back to the show image. Any other name is ignored.
        if (animName.contentEquals(AnimPop.AnimPopInName))
        {
            _buttonClose.setBackgroundResource(R.drawable.button_itinerary_hide);
        }
        else if (animName.contentEquals(AnimPop.AnimPopOutName))
        {
            _buttonClose.setBackgroundResource(R.drawable.button_itinerary_show);
        }
    }

    /**
     * Picks button states from the position. With a single step, both buttons are disabled and
     * dimmed to half alpha. Otherwise previous is off at index 0, next is off at the last index,
     * and both are on in between. For 4 steps at index 2, both are enabled and the title is
     * formatted with 3 and 4. Does nothing when the array is null or empty.
     */
    private void updateTextAndButtons()
    {
        if (_instructions != null)
        {
            if (_instructions.length > 0)
            {
                if (_instructions.length == 1)
                {
                    _buttonNext.setAlpha(0.5f);
                    _buttonNext.setEnabled(false);
                    _buttonPrevious.setAlpha(0.5f);
                    _buttonPrevious.setEnabled(false);
                }
                else
                {
                    if (_currentInstruction == 0)
                    {
                        _buttonPrevious.setAlpha(0.5f);
                        _buttonPrevious.setEnabled(false);
                        _buttonNext.setAlpha(1);
                        _buttonNext.setEnabled(true);
                    }
                    else if (_currentInstruction == _instructions.length - 1)
                    {
                        _buttonPrevious.setAlpha(1);
                        _buttonPrevious.setEnabled(true);
                        _buttonNext.setAlpha(0.5f);
                        _buttonNext.setEnabled(false);
                    }
                    else
                    {
                        _buttonPrevious.setAlpha(1);
                        _buttonPrevious.setEnabled(true);
                        _buttonNext.setAlpha(1);
                        _buttonNext.setEnabled(true);
                    }
                }
                _textViewTitleStep.setText(String.format(getString(R.string.unity_itinerary_step), _currentInstruction + 1, _instructions.length));
                _textViewItinerary.setText(_instructions[_currentInstruction]);
            }
        }
    }

    /**
     * Flips _showWindow first, then pops out when it is now true and pops in when it is false, so
     * consecutive calls alternate the two animations.
     */
    private void toogleWindow()
    {
        _showWindow = !_showWindow;
        if (_showWindow)
        {
            _animPopHandler.popOut(_animLeftTop[0], _animLeftTop[1]);
        }
        else
        {
            _animPopHandler.popIn(_animLeftTop[0], _animLeftTop[1]);
        }
    }

    /**
     * Opens the map database, reads both destinations, closes it, then stores their translations.
     * On any exception it prints the stack trace and closes the database again if it was created,
     * leaving the names unchanged.
     */
    private void loadDestinationsName()
    {
        if (_destinationIdA > -1 && _destinationIdB > -1)
        {
            BddMap bdd = null;
            try
            {
                // init
                bdd = new BddMap(_activity);
                bdd.open(true);

                // get destinations
                DestinationLightItem destA = bdd.getDestinationById(_destinationIdA);
                DestinationLightItem destB = bdd.getDestinationById(_destinationIdB);

                // Closed before the translations are read; if reading one of them throws, the
                // catch block closes the database a second time.
                bdd.close();

                // retrieving translation
                _destinationNameA = destA.getTranslation();
                _destinationNameB = destB.getTranslation();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                if (bdd != null)
                {
                    try
                    {
                        bdd.close();
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Single listener shared by all five buttons, dispatching on the view id; the whole switch is
     * wrapped, so an exception only prints a stack trace.
     */
    private View.OnClickListener onClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                switch (view.getId())
                {
                    // Works only when the host is ActivityMenu; any other host makes the cast
                    // throw, and that exception is caught here.
                    case R.id.button_unity_itinerary_full_view:
                        try
                        {
                            ((ActivityMenu) _activity).onLocateRequest();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;

                    case R.id.button_unity_itinerary_button_edit:
                        try
                        {

                            Intent intent = new Intent(getActivity(), ActivityItinerarySelection.class);
                            intent.putExtra("destinationIdA", _destinationIdA);
                            intent.putExtra("destinationIdB", _destinationIdB);
                            intent.putExtra("destinationNameA", _destinationNameA);
                            intent.putExtra("destinationNameB", _destinationNameB);
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;

                    case R.id.button_unity_itinerary_close:
                        toogleWindow();
                        break;

                    case R.id.button_unity_itinerary_next:
                        // Advances the index, tells ProxyUnityToEclispe to focus the matching
                        // pathway, then refreshes the text and buttons; updateTextAndButtons
                        // disables the next button at the last step.
                        if (_currentInstruction < _instructions.length)
                        {
                            _currentInstruction++;
                            ProxyUnityToEclispe.Instance().FocusOnPathway(_currentInstruction);
                        }
                        updateTextAndButtons();
                        break;

                    case R.id.button_unity_itinerary_previous:
                        // Steps back unless already at the first instruction, then focuses the
                        // pathway for the new index and refreshes the display.
                        if (_currentInstruction > 0)
                        {
                            _currentInstruction--;
                            ProxyUnityToEclispe.Instance().FocusOnPathway(_currentInstruction);
                        }
                        updateTextAndButtons();
                        break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };
}
