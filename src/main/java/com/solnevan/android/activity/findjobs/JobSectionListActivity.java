package com.solnevan.android.activity.findjobs;

/**
 * The same job list, opened for a result by the job alert preview.
 */
public class JobSectionListActivity extends JobSectionListFragmentActivity {
}
