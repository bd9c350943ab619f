/*
 * Turns the JSON string from Transfer.getStuff into data for an expandable list. Each known
 * numeric key of the root object becomes a group, and each object in that key's array becomes a
 * child labelled with its title and budget. buildAdapter fills groupData and childData in
 * parallel, so the group at position n owns the child list at position n, then passes both to
 * SimpleExpandableListAdapter. Each group map also holds a mode code and each child map an id,
 * which the getters read back from the built adapter by position. buildAdapter must run before any
 * getter, because adapter stays null until then.
 */
package net.galmerio.www.galmerio;

import android.content.Context;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskCategoryAdapter{
    /**
     * SimpleExpandableListAdapter needs this context to inflate its row layouts.
     */
    Context context;
    SimpleExpandableListAdapter adapter;
    /**
     * Holds one map per category present, at the same index as that category's child list in
     * childData.
     */
    ArrayList<Map<String, String>> groupData;
    /**
     * Points at whichever child list is being filled and is reassigned for each group.
     */
    ArrayList<Map<String, String>> childList;
    ArrayList<ArrayList<Map<String, String>>> childData;
    // в элементе ArrayList<Map<String, String>> будет храниться один список дочерних элементов
    Map<String, String> currentMap;
    // в этой Map будем хранить название группы
    final String groupNameKey = "groupName";
    // определяем названия для свойств каждой карты
    final String childNameKey = "phoneName";
    final String idKey = "iD";
    final String modeKey = "MODE";
    final String logKey = "myLogs";
    TaskCategoryAdapter(Context context){
        this.context = context;
    }
    /**
     * Each call builds fresh lists and a fresh adapter and replaces the previous ones, so the
     * getters then read the newest data.
     */
    SimpleExpandableListAdapter buildAdapter(){
        Transfer transfer = new Transfer();
        // The string is parsed again in each category block. If it is not valid JSON, every block
        // fails and the adapter ends up with no groups.
        String board = transfer.getStuff();
        childData = new ArrayList<ArrayList<Map<String, String>>>();
        groupData = new ArrayList<Map<String, String>>();
        try{
            // getJSONArray throws before the group is added if key "1" is absent or is not an
            // array. A missing category therefore leaves no empty group behind.
            JSONArray jsonArr = new JSONObject(board).getJSONArray("1");
            childList = new ArrayList<Map<String, String>>();
            currentMap = new HashMap<String, String>();
            currentMap.put(groupNameKey, "Сёрфинг");
            currentMap.put(modeKey, "1");
            // The group and its child list are added together, which keeps the two lists aligned
            // by index. The loop below fills the child list afterwards through the shared
            // reference.
            groupData.add(currentMap);
            childData.add(childList);
            for (int z = 0; z < jsonArr.length(); z++) {
                // A child missing title, budget or id throws here and ends the loop. Children
                // already added stay, so the group keeps a partial list.
                String title=jsonArr.getJSONObject(z).getString("title");
                String budget=jsonArr.getJSONObject(z).getString("budget");
                // For title "Visit" and budget "5", the label reads "Visit [5 руб.]".
                String taskName=title+" ["+budget+" руб.]";
                // The id is never shown. It stays in the map for getChildId to read.
                String taskId=jsonArr.getJSONObject(z).getString("id");
                currentMap = new HashMap<String, String>();
                currentMap.put(childNameKey, taskName);
                currentMap.put(idKey, taskId);
                childList.add(currentMap);}
        }catch(JSONException e){}
        try{
            // Same steps as the first block, for key "2" with mode "2".
            JSONArray jsonArr = new JSONObject(board).getJSONArray("2");
            childList = new ArrayList<Map<String, String>>();
            currentMap = new HashMap<String, String>();
            currentMap.put(groupNameKey, "Письма");
            currentMap.put(modeKey, "2");
            groupData.add(currentMap);
            childData.add(childList);
            for (int z = 0; z < jsonArr.length(); z++) {
                String title=jsonArr.getJSONObject(z).getString("title");
                String budget=jsonArr.getJSONObject(z).getString("budget");
                String taskName=title+" ["+budget+" руб.]";
                String taskId=jsonArr.getJSONObject(z).getString("id");
                currentMap = new HashMap<String, String>();
                currentMap.put(childNameKey, taskName);
                currentMap.put(idKey, taskId);
                childList.add(currentMap);}
        }catch(JSONException e){}

        try{
            // Same steps for key "3" with mode "3".
            JSONArray jsonArr = new JSONObject(board).getJSONArray("3");
            childList = new ArrayList<Map<String, String>>();
            currentMap = new HashMap<String, String>();
            currentMap.put(groupNameKey, "Тесты");
            currentMap.put(modeKey, "3");
            groupData.add(currentMap);
            childData.add(childList);
            for (int z = 0; z < jsonArr.length(); z++) {
                String title=jsonArr.getJSONObject(z).getString("title");
                String budget=jsonArr.getJSONObject(z).getString("budget");
                String taskName=title+" ["+budget+" руб.]";
                String taskId=jsonArr.getJSONObject(z).getString("id");
                currentMap = new HashMap<String, String>();
                currentMap.put(childNameKey, taskName);
                currentMap.put(idKey, taskId);
                childList.add(currentMap);}
        }catch(JSONException e){}

        try{
            // Same steps for key "5". Only keys 1, 2, 3, 5, 6, 7 and 8 are read, so arrays under
            // any other key are ignored.
            JSONArray jsonArr = new JSONObject(board).getJSONArray("5");
            childList = new ArrayList<Map<String, String>>();
            currentMap = new HashMap<String, String>();
            currentMap.put(groupNameKey, "Задания");
            currentMap.put(modeKey, "5");
            groupData.add(currentMap);
            childData.add(childList);
            for (int z = 0; z < jsonArr.length(); z++) {
                String title=jsonArr.getJSONObject(z).getString("title");
                String budget=jsonArr.getJSONObject(z).getString("budget");
                String taskName=title+" ["+budget+" руб.]";
                String taskId=jsonArr.getJSONObject(z).getString("id");
                currentMap = new HashMap<String, String>();
                currentMap.put(childNameKey, taskName);
                currentMap.put(idKey, taskId);
                childList.add(currentMap);}
        }catch(JSONException e){}

        try{
            // Same steps for key "6" with mode "6".
            JSONArray jsonArr = new JSONObject(board).getJSONArray("6");
            childList = new ArrayList<Map<String, String>>();
            currentMap = new HashMap<String, String>();
            currentMap.put(groupNameKey, "Контекстная реклама");
            currentMap.put(modeKey, "6");
            groupData.add(currentMap);
            childData.add(childList);
            for (int z = 0; z < jsonArr.length(); z++) {
                String title=jsonArr.getJSONObject(z).getString("title");
                String budget=jsonArr.getJSONObject(z).getString("budget");
                String taskName=title+" ["+budget+" руб.]";
                String taskId=jsonArr.getJSONObject(z).getString("id");
                currentMap = new HashMap<String, String>();
                currentMap.put(childNameKey, taskName);
                currentMap.put(idKey, taskId);
                childList.add(currentMap);}
        }catch(JSONException e){}

        try{
            // Same steps for key "7" with mode "7".
            JSONArray jsonArr = new JSONObject(board).getJSONArray("7");
            childList = new ArrayList<Map<String, String>>();
            currentMap = new HashMap<String, String>();
            currentMap.put(groupNameKey, "Баннер");
            currentMap.put(modeKey, "7");
            groupData.add(currentMap);
            childData.add(childList);
            for (int z = 0; z < jsonArr.length(); z++) {
                String title=jsonArr.getJSONObject(z).getString("title");
                String budget=jsonArr.getJSONObject(z).getString("budget");
                String taskName=title+" ["+budget+" руб.]";
                String taskId=jsonArr.getJSONObject(z).getString("id");
                currentMap = new HashMap<String, String>();
                currentMap.put(childNameKey, taskName);
                currentMap.put(idKey, taskId);
                childList.add(currentMap);}
        }catch(JSONException e){}


        try{
            // Same steps for key "8", the last group. Groups always appear in this fixed key
            // order, whatever the order in the JSON.
            JSONArray jsonArr = new JSONObject(board).getJSONArray("8");
            childList = new ArrayList<Map<String, String>>();
            currentMap = new HashMap<String, String>();
            currentMap.put(groupNameKey, "Облако");
            currentMap.put(modeKey, "8");
            groupData.add(currentMap);
            childData.add(childList);
            for (int z = 0; z < jsonArr.length(); z++) {
                String title=jsonArr.getJSONObject(z).getString("title");
                String budget=jsonArr.getJSONObject(z).getString("budget");
                String taskName=title+" ["+budget+" руб.]";
                String taskId=jsonArr.getJSONObject(z).getString("id");
                currentMap = new HashMap<String, String>();
                currentMap.put(childNameKey, taskName);
                currentMap.put(idKey, taskId);
                childList.add(currentMap);}
        }catch(JSONException e){}

        // Rows show only the group name and the child label. The mode and id entries stay in the
        // maps without being displayed.
        String groupFrom[] = { groupNameKey};
        int groupTo[] = { android.R.id.text1 };
        String childFrom[] = { childNameKey };
        int childTo[] = { android.R.id.text1 };

        // Groups use the platform's expandable row layout and children a single-line layout, and
        // both bind their text to text1.
        adapter = new SimpleExpandableListAdapter( context, groupData, android.R.layout.simple_expandable_list_item_1, groupFrom,
                groupTo, childData, android.R.layout.simple_list_item_1, childFrom, childTo);
        return adapter;
    }
    String getGroupMode(int group) {
        // Reads the mode from the map rather than deriving it from position, because missing
        // categories shift positions. For example, if key "2" is absent, group 1 holds mode "3".
        return ((Map<String, String>) adapter.getGroup(group)).get(modeKey);
    }
    String getChildId(int group, int child) {
        // Returns the id stored with the child. Both positions must index into the lists from the
        // latest buildAdapter call.
        return ((Map<String, String>) adapter.getChild(group, child)).get(idKey);
    }
    String getModeOf(int group) {
        // Simply forwards to getGroupMode.
        return getGroupMode(group);
    }
    String getIdOf(int group, int child) {
        // Simply forwards to getChildId.
        return getChildId(group, child);
    }
}
