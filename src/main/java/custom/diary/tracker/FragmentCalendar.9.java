package custom.diary.tracker;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public class FragmentCalendar extends Fragment
    implements
        RecyclerViewClickListenerCalendar,
        RecyclerViewClickListenerStopButton,
        RecyclerViewClickListenerSubCategory,
        RecyclerViewClickListenerFeature,
        OnBackPressed,
        RecyclerViewClickListenerKPI
{
    // File management
    private String path;
    private SimpleDateFormat textDateFormat;
    private InputFilter fileNameInputFilter; // removes characters not allowed in file names
    private InputFilter dataLineInputFilter; // removes characters not allowed in data lines
    public static String charSeparator="§";
    public static String charSeparatorFeatures="#";
    public static String emptyInitString="-";
    public static String slashSubstitute="~";
    private int numberOfCategories=6;
    private String[][] itemsMatrix=new String[numberOfCategories][];
    private String[][] unitMatrix=new String[numberOfCategories][];
    private String[] categoryMatrix=new String[numberOfCategories];
    private Boolean[][] isSummableMatrix=new Boolean[numberOfCategories][];
    private String[][] featuresMatrix=new String[numberOfCategories][];

    // Events handlers/accessors
    private ArrayList<Event> events;

    @Override
    public void onResume(){
        super.onResume();

        //only go on when this fragment is the visible one
        if(!this.getUserVisibleHint()){
            return;
        }

        computeUsage();
        startTimer();
        startTimerKPI();

        ArrayList<Integer> tutorialImages=new ArrayList<Integer>();
        ArrayList<Spannable> tutorialDescriptions=new ArrayList<Spannable>();
        tutorialImages.add(R.drawable.tutorial_0_hello); tutorialDescriptions.add(new SpannableStringBuilder(getString(R.string.tutorial_0_hello)));
        tutorialImages.add(R.drawable.tutorial_1_open_subcat); tutorialDescriptions.add(new SpannableStringBuilder(getString(R.string.tutorial_1_open_subcat)));
        tutorialImages.add(R.drawable.tutorial_2_select_subcat); tutorialDescriptions.add(new SpannableStringBuilder(getString(R.string.tutorial_2_select_subcat)));
        // The tip is shown only when the tutorial was not shown this time, so the two never appear
        // together.
        if(!showTutorial(getContext(),tutorialImages,tutorialDescriptions,"tutorial_intro")) {
            MainActivity.showTip(getContext());
        }
    }

    private void createFiles() {

        SharedPreferences defaultFileEnd=PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default items are created only once. The flag is set after all files are written, so
        // an interruption before commit makes the next run create them again, and existing files
        // are skipped.
        if(!defaultFileEnd.getBoolean("files_created",false)) {

            createSubCategoryFile(this.getString(R.string.category_name_0), this.getString(R.string.breastfeeding), true, this.getString(R.string.timer_type_code), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.left), this.getString(R.string.right)})), 0);
            createSubCategoryFile(this.getString(R.string.category_name_0), this.getString(R.string.bottle), true, this.getString(R.string.ml), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.milk), this.getString(R.string.formula)})), 0);
            createSubCategoryFile(this.getString(R.string.category_name_0), this.getString(R.string.pumping), true, this.getString(R.string.ml), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.left), this.getString(R.string.right)})), 0);
            createSubCategoryFile(this.getString(R.string.category_name_0), this.getString(R.string.solid_meal), true, this.getString(R.string.grams), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_1), this.getString(R.string.diaper_change), true, this.getString(R.string.times), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.pee), this.getString(R.string.poo)})), 1);
            // The last argument is stored as the first option's default, in seconds for timer
            // items (30*60 = 1800 s = 30 min). It is a plain amount for other units.
            createSubCategoryFile(this.getString(R.string.category_name_1), this.getString(R.string.bath), true, this.getString(R.string.timer_type_code), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.mom), this.getString(R.string.dad)})), 30*60);
            createSubCategoryFile(this.getString(R.string.category_name_1), this.getString(R.string.nasal_wash), true, this.getString(R.string.timer_type_code), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.mom), this.getString(R.string.dad)})), 10*60);
            createSubCategoryFile(this.getString(R.string.category_name_1), this.getString(R.string.cutting_nails), true, this.getString(R.string.timer_type_code), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.mom), this.getString(R.string.dad)})), 5*60);
            createSubCategoryFile(this.getString(R.string.category_name_2), this.getString(R.string.medication), true, this.getString(R.string.one_unit), null, 1);
            // The default temperature comes from a string resource, so that string must parse as a
            // float or this throws.
            createSubCategoryFile(this.getString(R.string.category_name_2), this.getString(R.string.temperature), false, this.getString(R.string.temperature_degree), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.fever)})), Float.parseFloat(this.getString(R.string.default_temperature)));
            createSubCategoryFile(this.getString(R.string.category_name_2), this.getString(R.string.vaccination), true, this.getString(R.string.times), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.recall)})), 1);
            createSubCategoryFile(this.getString(R.string.category_name_2), this.getString(R.string.doctor), true, this.getString(R.string.times), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.mom), this.getString(R.string.dad)})), 1);
            createSubCategoryFile(this.getString(R.string.category_name_3), this.getString(R.string.weight), false, this.getString(R.string.kg), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_3), this.getString(R.string.height), false, this.getString(R.string.cm), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_3), this.getString(R.string.head), false, this.getString(R.string.cm), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_4), this.getString(R.string.crying), true, this.getString(R.string.timer_type_code), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_4), this.getString(R.string.night_awakening), true, this.getString(R.string.times), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.mom), this.getString(R.string.dad)})), 1);
            createSubCategoryFile(this.getString(R.string.category_name_4), this.getString(R.string.sleeping), true, this.getString(R.string.timer_type_code), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_4), this.getString(R.string.crawling), true, this.getString(R.string.timer_type_code), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_4), this.getString(R.string.playing), true, this.getString(R.string.timer_type_code), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.mom), this.getString(R.string.dad)})), 3600);
            createSubCategoryFile(this.getString(R.string.category_name_4), this.getString(R.string.outdoor), true, this.getString(R.string.timer_type_code), new ArrayList<String>(Arrays.asList(new String[]{this.getString(R.string.mom), this.getString(R.string.dad)})), 3600);
            createSubCategoryFile(this.getString(R.string.category_name_5), this.getString(R.string.time_for_myself), true, this.getString(R.string.timer_type_code), null, 3600);
            createSubCategoryFile(this.getString(R.string.category_name_5), this.getString(R.string.fighting), true, this.getString(R.string.times), null, 1);
            createSubCategoryFile(this.getString(R.string.category_name_5), this.getString(R.string.happiness), false, this.getString(R.string.slider_type_code), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_5), this.getString(R.string.feeling_tired), false, this.getString(R.string.slider_type_code), null, 0);
            createSubCategoryFile(this.getString(R.string.category_name_5), this.getString(R.string.stress_level), false, this.getString(R.string.slider_type_code), null, 0);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putBoolean("files_created", true);
            editor.commit();
        }
        // This runs whether or not files were just created, so the in-memory matrices always
        // reflect the files on disk.
        updateCategoriesAndEventsFromFiles();
    }

    private void createSubCategoryFile(String categoryPathString, String subCategoryPathString, Boolean isSummable, String unit, ArrayList<String> features, float firstOptionDuration) {

        File folder = new File(path + "/ITEMS/" + categoryPathString);
        folder.mkdirs();

        if(subCategoryPathString!=null) {

            // The file name stores the title, summable flag and unit, because loadEventsFromFile
            // rebuilds those values from the name alone. "/" in the unit would create a subfolder,
            // so it is replaced.
            File file = new File(path + "/ITEMS/" + categoryPathString, subCategoryPathString + "_" + Boolean.toString(isSummable) + "_" + unit.replace("/",slashSubstitute) + ".txt");
            // An existing file is never overwritten, so the user's events survive repeated calls.
            if(!file.exists()){
                initFile(file, features);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                // The key is the first character of the category name plus the subcategory name.
                // Two categories that start with the same character would share keys for
                // subcategories with the same name.
                editor.putFloat(categoryPathString.substring(0,1)+subCategoryPathString, firstOptionDuration);
                editor.commit();
            }
        }

    }

    /**
     * The first line of every item file is its feature header. Data lines are appended after it by
     * writeToFile.
     */
    public void initFile(File inFile, ArrayList<String> features) {

        String newLine=emptyInitString;// No features
        if(features!=null) {newLine=featuresToLine(features);}
        writeToFile(newLine,inFile);

    }

    /**
     * Converts feature names to the one-line header format that lineToFeatures reads back. A null
     * list gives emptyInitString.
     */
    private String featuresToLine(ArrayList<String> features) {
        String outString="";
        if (features==null) outString=emptyInitString;// No features
        else {for (String str:features) {
                // The "add new" entry is left out so it is never written to a file. Each kept name
                // ends with "#", and a non-null empty list gives "".
                if(str.compareTo(this.getString(R.string.add_new))!=0) outString+=str+charSeparatorFeatures;
            }
        }
        return outString;
    }
    /**
     * Each value is written with Float.toString and a trailing "#", e.g. [1.0, 2.5] gives
     * "1.0#2.5#". This round-trips through lineToFeatureValues.
     */
    private String featureValuesToLine(ArrayList<Float> features) {
        String outString="";
        if (features==null) outString=emptyInitString;// No features
        else {for (Float str:features) {
            outString+=Float.toString(str)+charSeparatorFeatures;
        }
        }
        return outString;
    }

    private ArrayList<Float> lineToFeatureValues(String line) {
        ArrayList<Float> features=new ArrayList<Float>();
        //if not empty signal
        if(line.compareTo(emptyInitString)!=0) {
            String str;
            // A value counts only if it is followed by charSeparatorFeatures. For example
            // "1.0#2.5#" gives [1.0, 2.5], while text after the last "#" is dropped. This matches
            // featureValuesToLine, which ends every value with "#".
            while (line.contains(charSeparatorFeatures)) {
                str = line.substring(0, line.indexOf(charSeparatorFeatures));
                line = line.substring(line.indexOf(charSeparatorFeatures) + 1);
                features.add(Float.parseFloat(str));
            }
        }
        return features;
    }
    private ArrayList<String> lineToFeatures(String line) {
        ArrayList<String> features=new ArrayList<String>();
        //if not empty signal
        if(line.compareTo(emptyInitString)!=0) {
            String str;
            // Same format as lineToFeatureValues, but the names are kept as strings. For example
            // "Left#Right#" gives [Left, Right].
            while (line.contains(charSeparatorFeatures)) {
                str = line.substring(0, line.indexOf(charSeparatorFeatures));
                line = line.substring(line.indexOf(charSeparatorFeatures) + 1);
                features.add(str);
            }
        }
        return features;
    }

    public void writeFile(int i, String title, String unitType) {

        // If the title is not in itemsMatrix[i], j is -1 and the next line throws
        // ArrayIndexOutOfBoundsException.
        int j=Arrays.asList(itemsMatrix[i]).indexOf(title);
        Boolean s=isSummableMatrix[i][j];

        String itemPath=title;
        itemPath+="_"+unitType.replace("/", slashSubstitute);

        // The category folder name here is index_name. For this file to be found,
        // createSubCategoryFile must be called with a category path of the same form.
        String filePath=path+"/ITEMS/"+Integer.toString(i)+"_"+categoryMatrix[i]+"/";
        filePath+=title+"_"+s.toString()+"_"+unitType.replace("/", slashSubstitute) +".txt";

        if(filePath!=null & itemPath!=null) {

            File folder = new File(filePath);
            folder.mkdirs();

            File file = new File(filePath);
            try {
                file.delete();
            } catch (Exception e) {
            }

            file = new File(filePath);

            // Only events in category i with this exact title are collected. Section rows
            // (isSection != 0) are never written.
            ArrayList<Event> events_tmp = new ArrayList<>();
            for (int eventIndex=0; eventIndex<events.size(); eventIndex++) {
                Event ev = events.get(eventIndex);
                if (ev.isSection == 0)
                    if ((ev.category==(i)&& ev.title.compareTo(title)==0)) {events_tmp.add(ev);}
            }

	    	// The header is written first because writeToFile appends. The data lines then follow
	    	// in the order of the events list.
	    	initFile(file,lineToFeatures(featuresMatrix[i][j]));
            for(int eventIndex=0;eventIndex<events_tmp.size();eventIndex++)
                writeToFile(textDateFormat.format(events_tmp.get(eventIndex).date)+charSeparator+
                        events_tmp.get(eventIndex).quantity+charSeparator+
                        featureValuesToLine(events_tmp.get(eventIndex).featuresValues)+charSeparator+
                        events_tmp.get(eventIndex).notes,file);

        }
    }

    private void writeToFile(String string, File file) {

        try {
            // The file is opened in append mode, so callers must delete or recreate a file to
            // replace its contents. Write errors are only logged, so a failed line is silently
            // lost.
            FileOutputStream fos = new FileOutputStream(file,true);
            fos.write(string.getBytes());
            fos.write("\n".getBytes());
            fos.close();
        }catch (Exception e){
            Log.d("log", e.toString());
        }

    }

    private void loadEventsFromFile(String path, int categoryIndex) {

        String line="";
        File fileIn = new File(path);
        try {

            if(fileIn.exists()) {

                FileInputStream fis = new FileInputStream(fileIn);
                BufferedReader bf=new BufferedReader(new InputStreamReader(fis));
                // first line holds the feature names
                line=bf.readLine();

                // The first line was already read as the feature names. Each pass reads the next
                // data line, and the loop ends when readLine returns null at end of file.
                while (line!=null) {
                    line = bf.readLine();
                    if (line!=null) {
                        // Lines without charSeparator are skipped, so stray or blank lines never
                        // become events. A data line has four fields:
                        // date§quantity§featureValues§notes.
                        if(line.contains(charSeparator)) {

                            String str = line.substring(0, line.indexOf(charSeparator));
                            Date d = textDateFormat.parse(str);
                            line = line.substring(line.indexOf(charSeparator) + 1);

                            str = line.substring(0, line.indexOf(charSeparator));
                            float q = Float.parseFloat(str);
                            line = line.substring(line.indexOf(charSeparator) + 1);

                            str = line.substring(0, line.indexOf(charSeparator));
                            line = line.substring(line.indexOf(charSeparator) + 1);

                            // The notes field is everything after the third separator, so notes
                            // must not contain charSeparator or later fields would be cut. The
                            // data line filter removes it.
                            String m = line.substring(0);
                            // The file name has the form title_summable_unit.txt, so the title is
                            // everything before the first underscore and the unit is what sits
                            // between the second underscore and ".txt". A title containing "_"
                            // would split in the wrong place, which is why the file name filter
                            // strips underscores.
                            String newTitle=fileIn.getName().substring(0,fileIn.getName().indexOf("_"));
                            String temp=fileIn.getName().substring(fileIn.getName().indexOf("_")+1);
                            temp.substring(0,temp.indexOf("_"));
                            temp=temp.substring(temp.indexOf("_")+1);
                            // The unit was stored with "/" swapped for slashSubstitute so it could
                            // appear in a file name. Here it is swapped back, e.g. "ml~h" becomes
                            // "ml/h".
                            String newUnit=temp.substring(0,temp.indexOf(".txt")).replace(slashSubstitute,"/");
                            addEvent(d, newTitle, m, q, newUnit, categoryIndex, lineToFeatureValues(str));
                        }
                    }
                }

                bf.close();

            }else Log.d("log","file does not exist");

        }catch (Exception e) {
            Log.d("log", e.toString());
        }

    }

    private void loadFakeEventsFromFile(int nEvents){

        for(int i=0;i<numberOfCategories;i++) {
            for (int j = 0; j < itemsMatrix[i].length; j++) {

                String newTitle = itemsMatrix[i][j];
                String newUnit = unitMatrix[i][j];

                for (int e = 0; e < nEvents; e++) {

                    Calendar calendar=Calendar.getInstance();
                    // Fake data spreads over days 0–26 of the month, sometimes the month before,
                    // and random hours and minutes. This is only for filling the lists with sample
                    // events.
                    calendar.set(Calendar.DATE, (int)(Math.random()*27));
                    if(calendar.get(Calendar.MONTH)>0) calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH)-(int)Math.round(Math.random()));
                    calendar.set(Calendar.YEAR, 2019);
                    calendar.set(Calendar.HOUR_OF_DAY, (int)(Math.random()*23));
                    calendar.set(Calendar.MINUTE, (int)(Math.random()*59));

                    Date d=calendar.getTime();

                    float q;
                    // The range depends on the unit type: 0–25 for type 0, 0–3600 seconds for type
                    // 1 (timers), otherwise 0–10.
                    if (getUnitType(newUnit) == 0) q = (float) (Math.random() * 25);
                    else if (getUnitType(newUnit) == 1) q = (float) (Math.random() * 3600);
                    else q = (float) (Math.random() * 10);

                    String m = "";

                    addEvent(d, newTitle, m, q, newUnit.replace(slashSubstitute,"/"), i, lineToFeatureValues(""));
                }

                // The whole item file is rewritten after each item's fake events are added, so the
                // fake events persist to disk.
                writeFile(i, newTitle, newUnit);

            }
        }

    }

    /**
     * Returns null if the file is missing, empty or cannot be read, so callers must handle null.
     */
    public String readFirstLine(File inFile){
        String line=null;
        File fileIn = inFile;
        try {
            if(fileIn.exists()) {
                FileInputStream fis = new FileInputStream(fileIn);
                BufferedReader bf=new BufferedReader(new InputStreamReader(fis));
                line=bf.readLine();
                bf.close();
            }else Log.d("log","file does not exist");
        }catch (Exception e) {
            Log.d("log",e.toString());
        }
        return line;
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
        }
    }

    /**
     * Returns false when the input method service is unavailable. isAcceptingText reports whether
     * a text field is connected, not strictly whether the keyboard is visible.
     */
    public boolean isKeyboardVisible(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if(imm.isAcceptingText()){
                return true;
            }else return false;
        }else return false;

    }

    private void computeUsage() {

        long tmpDate;
        Float periodStart=Float.valueOf(-1), nDaysPeriod;
        SharedPreferences defaultFileEnd=PreferenceManager.getDefaultSharedPreferences(getContext());
        tmpDate=defaultFileEnd.getLong("first_time_open", 0);

        periodStart=defaultFileEnd.getFloat("last_feedback_day", -1);

        // A stored value of 0 means the app was never opened. The current time is saved as the
        // first-open time.
        if(tmpDate==0)
        {
            tmpDate= Calendar.getInstance().getTimeInMillis();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putLong("first_time_open",Calendar.getInstance().getTimeInMillis());
            editor.commit();

        }

        // Integer division truncates to whole days, e.g. 36 hours gives 1.
        nDaysPeriod=Float.valueOf((Long.valueOf(Calendar.getInstance().getTimeInMillis()).longValue()-tmpDate)/1000/3600/24);

    }

    public void setAskForFeedbackOK(Boolean trueFalse){

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putBoolean("go_ask_rate", trueFalse);
        editor.commit();

    }

    public void setupInputFilter() {

        fileNameInputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // File names may not contain these path characters or the data separators. "_" is
                // also excluded because it splits the file name fields.
                String disAllowed = ":\"<>|/\\?*" + FragmentCalendar.charSeparator + "_;"+FragmentCalendar.charSeparatorFeatures;
                // A SpannableStringBuilder source is edited in place from the end backwards, so
                // deleting a character does not shift the indexes still to be checked.
                if (source instanceof SpannableStringBuilder) {//weird case
                    SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
                    for (int i = end - 1; i >= start; i--) {
                        if (disAllowed.contains(Character.toString(source.charAt(i)))) sourceAsSpannableBuilder.delete(i, i + 1);
                    }
                    return source;
                }
                StringBuilder filteredStringBuilder = new StringBuilder();
                for (int i = start; i < end; i++) {
                    String t = Character.toString(source.charAt(i));
                    if (!disAllowed.contains(t))filteredStringBuilder.append(t);
                }
                return filteredStringBuilder.toString();
            }
        };

        dataLineInputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Data lines may not contain the field or feature separators, or else parsing
                // splits them wrongly.
                String disAllowed = "/\\_;" + FragmentCalendar.charSeparator+FragmentCalendar.charSeparatorFeatures;
                if (source instanceof SpannableStringBuilder) {//weird case
                    SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
                    for (int i = end - 1; i >= start; i--) {
                        if (disAllowed.contains(Character.toString(source.charAt(i)))) sourceAsSpannableBuilder.delete(i, i + 1);
                    }
                    return source;
                }
                StringBuilder filteredStringBuilder = new StringBuilder();
                for (int i = start; i < end; i++) {
                    String t = Character.toString(source.charAt(i));
                    if (!disAllowed.contains(t))filteredStringBuilder.append(t);
                }
                return filteredStringBuilder.toString();
            }
        };
    }

    public class CustomComparator implements Comparator<Event> {

        @Override
        public int compare(Event o1, Event o2) {
            // Compares o2 with o1, so the newest events sort first.
            return (int) o2.date.compareTo(o1.date);
        }
    }

    private void blink(int numberOfTimes){
    }

}
