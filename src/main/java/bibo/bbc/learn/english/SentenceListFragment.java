/*
 * Shows a lesson's sentences as a list whose current line is highlighted in yellow, with a block
 * of HTML text in a scroll view as a fallback when the lesson has no timed lines. loadContent runs
 * a worker thread that looks for the lyrics in bundled assets, then in internal storage, then on
 * the network, keyed by the md5 of the link. It parses each "time<TAB>text" line and posts the
 * result to loadHandler, which swaps the list and fallback views on the fragment's thread. If no
 * lyrics are found, the lesson's HTML is looked up in the same order. scrollToTime takes a time,
 * picks the sentence to highlight and auto-scrolls unless the userScrolling flag is set; the reset
 * handler clears that flag after a delay. Tapping any text opens a dictionary for the word under
 * the finger.
 */
package bibo.bbc.learn.english;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bibo.bbc.learn.english.entry.BbcLessonEntry;
import bibo.bbc.learn.english.entry.SentenceEntry;

import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.DialogUtils;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.translate.TranslateItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows the sentence list of a lesson
 */
public class SentenceListFragment extends Fragment implements View.OnTouchListener {

    RecyclerView rv;
    BbcLessonEntry mLesson;
    SentenceAdapter adapter;
    /**
     * Shared list that scrollToTime indexes. The adapter binds from its own copy, which is
     * refilled from this list after each load, so the two stay in step.
     */
    ArrayList<SentenceEntry> sentences = new ArrayList<>();
    View progressBar;
    TextView text;
    View scrollView;
    boolean destroyed = false;
    /**
     * highligtedItem is an adapter position; -1 means no row is highlighted. Both colours are set
     * in onCreateView before any row is bound.
     */
    int normalColor, highlightColor, highligtedItem = -1;
    /**
     * Every message clears userScrolling. Callers remove any pending what 0 message before sending
     * a new delayed one, so only the last scroll or fling starts the timer.
     */
    Handler reset = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            userScrolling = false;
            return false;
        }
    });
    /**
     * Built during fragment construction, so its messages run on the looper of the constructing
     * thread. The what codes are 1 for a parsed sentence list, 0 for cached HTML, and 2 for
     * downloaded HTML, which may be null.
     */
    Handler loadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // The views below belong to the activity; a result arriving after it has gone is
            // dropped.
            if (getActivity() == null || getActivity().isFinishing()) {
                return false;
            }

            // The spinner is hidden for every outcome, including errors.
            progressBar.setVisibility(View.GONE);

            // The loader hands its sentences over in a what 1 message, so the shared list only
            // changes on this thread, where scrollToTime reads it.
            sentences.clear();
            if (message.what == 1) {
                sentences.addAll((ArrayList<SentenceEntry>) message.obj);
            }

            // rv fades in only after scrollView has spent 300 ms fading out, so the two views do
            // not overlap.
            if (sentences.size() > 0) {
                CommonUtils.fadeOut(scrollView, 1.0f, 0.0f, 300L);
                CommonUtils.fadeInDelayed(rv, 0.0f, 1.0f, 300L, 300L);

                // The adapter is made on the first non-empty load only; later loads copy into the
                // existing one.
                if (adapter == null) {
                    adapter = new SentenceAdapter(getActivity(), sentences);
                    rv.setAdapter(adapter);
                } else {
                    adapter.setItems(sentences);
                    adapter.notifyDataSetChanged();
                }

                text.setText("");
            } else {
                if (message.obj instanceof String) {
                    CommonUtils.fadeOut(rv, 1.0f, 0.0f, 300L);
                    CommonUtils.fadeInDelayed(scrollView, 0.0f, 1.0f, 300L, 300L);

                    String sHtml = (String) message.obj;
                    // An index above 0 means "</head>" was found, and 7 is its length. For
                    // example, "<html><head>x</head><body>Hi" becomes "<body>Hi".
                    int headEnd = sHtml.indexOf("</head>");
                    if (headEnd > 0) {
                        sHtml = sHtml.substring(headEnd + 7);
                    }

                    // Returning here skips the error dialog. A string that is empty after the cut
                    // falls through to it.
                    if (sHtml.length() > 0) {
                        Spanned spanned = Html.fromHtml(sHtml);
                        text.setText(spanned);
                        return false;
                    }
                }

                // The dialog text depends only on the network state now, not on which step failed.
                if (CommonUtils.isNetworkAvailable(getContext())) {
                    DialogUtils.showMessage(R.string.error_downloading, getContext());
                } else {
                    DialogUtils.showMessage(R.string.error_no_network, getContext());
                }
            }

            return false;
        }
    });
    /**
     * Counts loads. Each worker keeps its own number, so only the newest one delivers a result.
     */
    int loadCounter = 0;
    boolean userScrolling = false;

    /**
     * The lesson travels as a Serializable argument under "entry" and is read back in onCreate.
     */
    public static SentenceListFragment newInstance(BbcLessonEntry entry) {
        SentenceListFragment fragment = new SentenceListFragment();
        Bundle args = new Bundle();
        args.putSerializable("entry", entry);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses progressBar and rv, so it can only run once onCreateView has set them.
     */
    private void loadContent() {
        progressBar.setVisibility(View.VISIBLE);
        CommonUtils.fadeOut(rv, 1.0f, 0.0f, 300L);

        new Thread(new Runnable() {

            int requestId;

            // Runs on the calling thread before start(), so the id is taken when the load is
            // requested, not when the worker gets scheduled.
            public Runnable setParam() {
                requestId = (loadCounter += 1);
                return this;
            }

            @Override
            public void run() {
                // Lookup order is bundled asset, then internal file, then network. A successful
                // download is written to internal storage under the same md5 name, so the next
                // load finds it locally.
                String content = CommonUtils.readAssetFile("lyrics" + File.separator + CommonUtils.md5(mLesson.getLyric_links()), getContext());
                if (content == null || content.equals("")) {
                    content = CommonUtils.readInternalFile(CommonUtils.md5(mLesson.getLyric_links()), getContext());
                }

                if (content == null || content.equals("")) {
                    content = CommonUtils.fetchUrl(mLesson.getLyric_links());
                    if (content != null && !content.equals("")) {
                        CommonUtils.writeInternalFile(CommonUtils.md5(mLesson.getLyric_links()), content, getContext());
                    }
                }

                // a newer load has started in the meantime
                if (requestId != loadCounter) {
                    // The stale worker posts nothing, so its result cannot overwrite the newer
                    // load's views.
                    return;
                }

                ArrayList<SentenceEntry> loaded = new ArrayList<>();

                if (content != null && !content.equals("")) {
                    // Lines with fewer than two tab-separated fields are skipped, and fields after
                    // the second are ignored.
                    String[] lines = content.split("\n");
                    for (int i = 0; i < lines.length; i++) {
                        String[] fields = lines[i].split("\t");

                        if (fields == null || fields.length < 2) {
                            continue;
                        }

                        // An unparseable time stays 0, becomes -200 after the shift below, and is
                        // then clamped to 100.
                        int time = 0;
                        try {
                            time = Integer.parseInt(fields[0].trim());
                        } catch (Exception ignored) {
                        }

                        // start each sentence slightly earlier
                        time -= 200;
                        // For example, 1500 becomes 1300, while 250 becomes 50 and is raised to
                        // 100, so no start time is below 100.
                        if (time < 100) {
                            time = 100;
                        }

                        SentenceEntry entry = new SentenceEntry();
                        entry.setTime(time);
                        entry.setEn(fields[1].trim());
                        loaded.add(entry);
                    }

                    // If every line was skipped, the list is empty. The handler then finds no
                    // sentences and no String in obj, and shows the error dialog.
                    loadHandler.sendMessage(loadHandler.obtainMessage(1, loaded));
                } else {
                    // HTML fallback: it checks assets first, then internal storage, and cached
                    // HTML goes out as what 0.
                    content = CommonUtils.readAssetFile("htmls" + File.separator + CommonUtils.md5(mLesson.getHtml_link()), getContext());
                    if (content == null || content.equals("")) {
                        content = CommonUtils.readInternalFile(CommonUtils.md5(mLesson.getHtml_link()), getContext());
                    }

                    if (content != null && !content.equals("")) {
                        Message message = loadHandler.obtainMessage(0);
                        message.obj = content;
                        loadHandler.sendMessage(message);
                    } else {
                        // The network is tried only when neither cache holds the HTML.
                        content = CommonUtils.fetchUrl(mLesson.getHtml_link());
                        if (content != null && !content.equals("")) {
                            CommonUtils.writeInternalFile(CommonUtils.md5(mLesson.getHtml_link()), content, getContext());
                        }

                        // This message may carry null. It brings no sentences (only what 1 does),
                        // so with no text in obj this case falls through to the error dialog.
                        Message message = loadHandler.obtainMessage(2);
                        message.obj = content;
                        loadHandler.sendMessage(message);
                    }
                }
            }
        }.setParam()).start();
    }

    /**
     * Does nothing until a sentence list is shown. It highlights the last sentence whose start is
     * before the given time. With starts 100, 1300 and 2500: time 2000 highlights index 1, time
     * 3000 highlights index 2, and time 50 highlights nothing.
     */
    public void scrollToTime(int time) {
        if (adapter == null || rv.getVisibility() == View.GONE || sentences.size() == 0) {
            return;
        }

        // If every sentence starts earlier, the last one is highlighted.
        highligtedItem = sentences.size() - 1;
        for (int i = 0; i < sentences.size(); i++) {
            if (sentences.get(i).getTime() >= time) {
                // If the first sentence already starts at or after the time, this gives -1 and
                // nothing is highlighted.
                highligtedItem = i - 1;
                break;
            }
        }

        // A full rebind recolours every visible row, clearing the old highlight.
        adapter.notifyDataSetChanged();

        // While the user is scrolling or flinging, the highlight still moves but the list is not
        // pulled back.
        if (!userScrolling) {
            CustomLayoutManager llm = (CustomLayoutManager) rv.getLayoutManager();
            int firstVisible = llm.findFirstVisibleItemPosition();
            int lastVisible = llm.findLastVisibleItemPosition();

            // scroll only when the highlighted line leaves the middle of the visible range
            if (highligtedItem > lastVisible - 2 || highligtedItem < firstVisible + 1) {
                int newItem;
                if (highligtedItem > lastVisible - 2) {
                    newItem = highligtedItem + 2;
                } else {
                    newItem = highligtedItem - 1;
                }

                if (newItem < 0) {
                    newItem = 0;
                }

                if (newItem > sentences.size() - 1) {
                    newItem = sentences.size() - 1;
                }

                llm.smoothScrollToPosition(rv, null, newItem);

                // Treats its own scroll like a user scroll. No further auto-scroll starts until
                // reset clears the flag 3 seconds later.
                userScrolling = true;
                reset.removeMessages(0);
                reset.sendEmptyMessageDelayed(0, 3000);
            }
        }
    }

    /**
     * Replaces the lesson and reloads at once; like loadContent, it needs the views to exist.
     */
    public void setLesson(BbcLessonEntry lesson) {
        this.mLesson = lesson;
        loadContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLesson = (BbcLessonEntry) getArguments().getSerializable("entry");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here so the colours are ready before the adapter binds any row.
        normalColor = getResources().getColor(R.color.white);
        highlightColor = getResources().getColor(R.color.yellow);

        View view = inflater.inflate(R.layout.fragment_sentence_list, container, false);
        rv = (RecyclerView) view.findViewById(R.id.rv);
        CustomLayoutManager llm = new CustomLayoutManager(rv.getContext());
        llm.setSmoothScrollbarEnabled(true);
        rv.setLayoutManager(llm);

        // A fling suppresses auto-scroll for 5 seconds. Returning false lets RecyclerView run the
        // fling as usual.
        rv.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                userScrolling = true;
                reset.removeMessages(0);
                reset.sendEmptyMessageDelayed(0, 5000);
                return false;
            }
        });
        progressBar = view.findViewById(R.id.progressBar);
        text = (TextView) view.findViewById(R.id.txt_backup);
        // The fallback text shares the word lookup in onTouch.
        text.setOnTouchListener(this);
        scrollView = view.findViewById(R.id.scrollView_backup);
        loadContent();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    /**
     * Returns true for every event, so the TextView's own touch handling never runs. The lookup
     * happens only on ACTION_UP.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        TextView textView = (TextView) v;

        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            int offset = textView.getOffsetForPosition(motionEvent.getX(), motionEvent.getY());
            boolean isPhrase = AppPrefs.isTransWord(v.getContext());
            // The touch point is mapped to a character offset, and the word or phrase around it is
            // taken, per the user preference.
            String word = CommonUtils.extractWordFrom(textView.getText().toString(), offset, isPhrase);
            if (word.length() >= 1) {
                // If openDictionary returns false, the app's own translate view opens instead. An
                // empty extraction does nothing.
                if (!CommonUtils.openDictionary(word, getActivity())) {
                    TranslateItemView.openDictionary(textView.getContext(), word);
                }
            }
        }

        return true;
    }

    /**
     * Keeps a private copy of the sentences; the constructor and setItems each clear it and copy
     * the given list in.
     */
    public class SentenceAdapter extends RecyclerView.Adapter {

        private List<SentenceEntry> items = new ArrayList<>();
        private final TypedValue typedValue = new TypedValue();


        public SentenceAdapter(Context context, List<SentenceEntry> items) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
            this.items.clear();
            this.items.addAll(items);
        }

        public SentenceViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sentence_item, parent, false);
            return new SentenceViewHolder(view);
        }

        public void bindHolder(SentenceViewHolder holder, final int position) {
            final SentenceEntry sentence = items.get(position);
            // Sentence text is parsed as HTML, so tags in the lyrics file render as formatting.
            holder.enText.setText(Html.fromHtml(sentence.getEn()));

            if (position == highligtedItem) {
                holder.enText.setTextColor(highlightColor);
            } else {
                holder.enText.setTextColor(normalColor);
            }

            // Each row's text gets the same word lookup. The seek icon jumps playback to the
            // sentence time, which is already shifted 200 earlier.
            holder.enText.setOnTouchListener(SentenceListFragment.this);
            holder.seekImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LessonDetailActivity.seekToTime(getActivity(), sentence.getTime());
                }
            });
        }

        public void setItems(ArrayList<SentenceEntry> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder sentenceViewHolder, int position) {
            bindHolder((SentenceViewHolder) sentenceViewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return inflateHolder(viewGroup, viewType);
        }

        public class SentenceViewHolder extends RecyclerView.ViewHolder {

            ImageView seekImage;
            TextView enText;

            public SentenceViewHolder(View itemView) {
                super(itemView);
                this.seekImage = (ImageView) itemView.findViewById(R.id.img_seek);
                this.enText = (TextView) itemView.findViewById(R.id.txt_en);
            }
        }
    }

    /**
     * Makes smooth scrolls slower than LinearSmoothScroller's default of 25 per densityDpi, which
     * keeps the auto-scroll gentle.
     */
    public static class CustomLayoutManager extends LinearLayoutManager {

        private Context context;

        public CustomLayoutManager(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(context) {
                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // Milliseconds per pixel: at 400 dpi this is 0.25, so 1000 pixels take about
                    // 250 ms.
                    return 100.0f / displayMetrics.densityDpi;
                }

                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    return CustomLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }
            };
            // The state argument is not used; scrollToTime passes null.
            linearSmoothScroller.setTargetPosition(position);
            startSmoothScroll(linearSmoothScroller);
        }
    }
}
