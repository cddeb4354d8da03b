package us.evtalix.metro.model;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;

import us.evtalix.metro.model.entities.Stop;

public class RetrieveFeedTask extends AsyncTask<Void, Void, Void> {
    public RetrieveFeedTask(Stop stop, ListView listView, Context context) {
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }
}
