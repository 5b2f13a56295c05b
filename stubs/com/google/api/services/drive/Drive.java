// Stand-in for the Google Drive API v3 client (com.google.api.services.drive), typed on the app's
// transport types. Google Drive cannot be reached here: every request fails with an IOException.
package com.google.api.services.drive;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;

import unnamed.AccountTokenInitializer;
import unnamed.DefaultHttpTransport;
import unnamed.FileUploadContent;
import unnamed.JsonStreamFormat;

public class Drive {
    private final String applicationName;

    Drive(String applicationName) {
        this.applicationName = applicationName;
    }

    public Files files() {
        return new Files();
    }

    /**
     * Every request in this stub throws this IOException without contacting Google Drive, unlike
     * the real client, whose execute methods send an HTTP request.
     */
    static IOException unavailable() {
        return new IOException("Google Drive is not available");
    }

    public static class Builder {
        private String applicationName;

        /**
         * This stub ignores the transport, JSON format and initializer, which the real builder
         * keeps for sending requests.
         */
        public Builder(DefaultHttpTransport transport, JsonStreamFormat format, AccountTokenInitializer initializer) {
        }

        public Builder setApplicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public Drive build_3() {
            return new Drive(applicationName);
        }
    }

    public class Files {
        public Create create(File metadata) {
            return new Create();
        }

        public Create create(File metadata, FileUploadContent content) {
            return new Create();
        }

        public Delete delete(String fileId) {
            return new Delete();
        }

        public Get get(String fileId) {
            return new Get();
        }

        public List list() {
            return new List();
        }

        public class Create {
            public Create setFields(String fields) {
                return this;
            }

            public File execute() throws IOException {
                throw unavailable();
            }
        }

        public class Delete {
            public Void execute() throws IOException {
                throw unavailable();
            }
        }

        public class Get {
            public InputStream executeMediaAsInputStream() throws IOException {
                throw unavailable();
            }
        }

        public class List {
            public List setSpaces(String spaces) {
                return this;
            }

            public List setFields(String fields) {
                return this;
            }

            public List setQ(String q) {
                return this;
            }

            public FileList execute() throws IOException {
                throw unavailable();
            }
        }
    }
}
