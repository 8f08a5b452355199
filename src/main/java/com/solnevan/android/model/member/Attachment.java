package com.solnevan.android.model.member;

/**
 * A file attached to a CV or cover letter; CvData and CoverLetterData only hold arrays of it.
 */
public class Attachment {
}
