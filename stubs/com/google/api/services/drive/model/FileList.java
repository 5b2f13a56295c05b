// Stand-in for the Google Drive API v3 client (com.google.api.services.drive): a page of files.
package com.google.api.services.drive.model;

public class FileList {
}
