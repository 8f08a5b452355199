/*
 * Carries out a banner tap by turning the banner's Link into navigation inside the app or to a web
 * page. The banner section gives the analytics action name for every event sent here. In-app links
 * open a MainActivity screen or the job list. Other links go through ImageUtil.rlinkzCreator, then
 * open in an external browser or in CustomWebviewActivity, depending on the banner's Target.
 */
package com.solnevan.android.activity.banner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.solnevan.android.activity.CustomWebviewActivity;
import com.solnevan.android.activity.MainActivity;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;
import com.solnevan.android.policy.BannerIdPolicy;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.ImageUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BannerManager {
    private static final String ID = "Id";

    /**
     * Expects Link and Id keys in the map; a missing key makes the toString call fail. Crazy
     * banners from BannerLargeView have no Target key, so their web links always open in the
     * in-app browser.
     */
    public static void handleBanner (Map<String, Object> currentBannerJSON, Activity activity, String bannerSection) {
        MainActivity mainActivity = MainActivity.getInstance();
        String link = currentBannerJSON.get("Link").toString();
        String bannerId = currentBannerJSON.get(ID).toString();
        String actionName;
        if (bannerSection.equalsIgnoreCase(BannerIdPolicy.CRAZY_BANNER)) {
            actionName = "Crazy_Banner";
        } else if (bannerSection.equalsIgnoreCase(BannerIdPolicy.JOB_CATEGORY_VIEW)) {
            actionName = "JobList_Banner";
        } else if (bannerSection.equalsIgnoreCase(BannerIdPolicy.ARTICLE_LISTING_VIEW)) {
            actionName = "ArticleListing_Banner";
        } else if (bannerSection.equalsIgnoreCase(BannerIdPolicy.MAIN_PAGE_VIEW)) {
            actionName = "MainPage_Banner";
        }else{
            actionName = "Banner";
        }

        // The action name is worked out first, but nothing is sent or opened for an empty link.
        if(TextUtils.isEmpty(link))
            return;

        // After the in-app prefix is stripped, only exact RecruitmentDay, Article and SalaryCheck
        // values or a JobListing prefix lead anywhere; any other value does nothing.
        if (link.startsWith("http://InApp:")) {
            link = link.replace("http://InApp:","");
            if (link.equals("RecruitmentDay")) {
                GoogleAnalyticsUtil.SendEvent(actionName,"GoToRecruitmentDay");
                mainActivity.displayRecruitmentDay();
            } else if (link.equals("Article")) {
                GoogleAnalyticsUtil.SendEvent(actionName,"GoToArticle");
                mainActivity.displayArticle();
            } else if (link.equals("SalaryCheck")) {
                GoogleAnalyticsUtil.SendEvent(actionName,"GoToSalaryCheck");
                mainActivity.displaySalaryCheck();
            } else if (link.startsWith("JobListing")) {
                Map<String, Object> params = new HashMap<>();
                params.put("searchPath", "A");
                params.put("jobCatId", link.replace("JobListing:", ""));

                Intent displayJobListIntent = new Intent(activity, JobSectionListFragmentActivity.class);
                displayJobListIntent.putExtra("PARAMS", (Serializable) params);
                GoogleAnalyticsUtil.SendEvent(actionName,"GoToJobListing");
                activity.startActivity(displayJobListIntent);
            }
        } else {
            // Web links are passed through rlinkzCreator with the section before use, so both
            // browsers receive the converted link, not the raw one.
            String rlink = ImageUtil.rlinkzCreator ("APP", bannerSection, "1", link);
            if("ExternalBrowser".equals(currentBannerJSON.get("Target"))){
                GoogleAnalyticsUtil.SendEvent(actionName,"GoToExternalBrowser");
                Uri uriUrl = Uri.parse(rlink);
                Intent chromeIntent = new Intent(Intent.ACTION_VIEW, uriUrl);
                activity.startActivity(chromeIntent);
            } else{
                GoogleAnalyticsUtil.SendEvent(actionName,"GoToInAppBrowser");
                Intent browserIntent = new Intent(activity, CustomWebviewActivity.class);
                browserIntent.putExtra("Link", rlink);
                browserIntent.putExtra("BANNER_ID",bannerId);
                browserIntent.putExtra("BANNER_SECTION",bannerSection);
                activity.startActivity(browserIntent);
            }
        }
    }

}
