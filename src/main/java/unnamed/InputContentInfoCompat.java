package unnamed;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputContentInfo;

/**
 * Hides whether the framework InputContentInfo exists. Every call forwards to the implementation
 * chosen at construction.
 */
public final class InputContentInfoCompat {

    public final Impl mImpl;

    /**
     * Interface definition for the compatibility API.
     */
    public interface Impl {

        Object getInputContentInfo();

        Uri getContentUri();

        ClipDescription getDescription();

        Uri getLinkUri();

        void requestPermission();
    }

    /**
     * Implementation that operates on {@link Build.VERSION_CODES#N_MR1} and later.
     */
    public static final class Api25Impl implements Impl {
        public final InputContentInfo mObject;

        public Api25Impl(Object inputContentInfo) {
            // Throws ClassCastException when the object is not an InputContentInfo.
            mObject = (InputContentInfo) inputContentInfo;
        }

        public Api25Impl(Uri contentUri, ClipDescription description,
                  Uri linkUri) {
            mObject = new InputContentInfo(contentUri, description, linkUri);
        }

        @Override
        public Uri getContentUri() {
            return mObject.getContentUri();
        }

        @Override
        public ClipDescription getDescription() {
            return mObject.getDescription();
        }

        @Override
        public Uri getLinkUri() {
            return mObject.getLinkUri();
        }

        @Override
        public void requestPermission() {
            mObject.requestPermission();
        }

        @Override
        public Object getInputContentInfo() {
            return mObject;
        }
    }

    /**
     * Implementation used before {@link Build.VERSION_CODES#N_MR1}.
     */
    public static final class BaseImpl implements Impl {
        public final Uri mContentUri;
        public final ClipDescription mDescription;
        public final Uri mLinkUri;

        @Override
        public Object getInputContentInfo() {
            // No framework object exists before API 25, so callers always get null here.
            return null;
        }

        public BaseImpl(Uri contentUri, ClipDescription description,
                 Uri linkUri) {
            mContentUri = contentUri;
            mDescription = description;
            mLinkUri = linkUri;
        }

        @Override
        public Uri getContentUri() {
            return mContentUri;
        }

        @Override
        public ClipDescription getDescription() {
            return mDescription;
        }

        @Override
        public Uri getLinkUri() {
            return mLinkUri;
        }

        /**
         * Does nothing, because below API 25 there is no framework call to forward to.
         */
        @Override
        public void requestPermission() {
        }
    }

    /**
     * Constructs InputContentInfoCompat object.
     */
    public InputContentInfoCompat(Uri contentUri, ClipDescription description,
                                  Uri linkUri) {
        // InputContentInfo exists from API 25 on; older platforms only keep the three values in
        // fields.
        if (Build.VERSION.SDK_INT >= 25) {
            mImpl = new Api25Impl(contentUri, description, linkUri);
        } else {
            mImpl = new BaseImpl(contentUri, description, linkUri);
        }
    }

    /**
     * The impl is not checked. A null impl makes every accessor throw NullPointerException.
     */
    public InputContentInfoCompat(Impl impl) {
        mImpl = impl;
    }

    /**
     * Wraps an Object which represents
     * {@code android.view.inputmethod.InputContentInfo}. If the runtime platform is
     * {@link Build.VERSION_CODES#N_MR1} or later, the created object will internally own and use
     * {@code android.view.inputmethod.InputContentInfo} API.
     *
     * @param inputContentInfo An instance of {@code InputContentInfo} from which
     *                         {@link InputContentInfoCompat} instance is constructed.
     * @return {@code null} if {@code inputContentInfo} is {@code null} or the platform is older
     *         than {@link Build.VERSION_CODES#N_MR1}.
     */
    public static InputContentInfoCompat wrap(Object inputContentInfo) {
        // Returns null rather than throwing, so callers must handle null input and older
        // platforms.
        if (inputContentInfo == null || Build.VERSION.SDK_INT < 25) {
            return null;
        }
        return new InputContentInfoCompat(new Api25Impl(inputContentInfo));
    }

    /**
     * Returns content URI exposed from the IME to receive content from the editor. This is always
     * available.
     *
     * @return Content URI
     */
    public Uri getContentUri() {
        return mImpl.getContentUri();
    }

    /**
     * Returns {@link ClipDescription} object which contains metadata of the content. This is always
     * available.
     *
     * @return Metadata of the content
     */
    public ClipDescription getDescription() {
        return mImpl.getDescription();
    }

    /**
     * Returns the content Uri from the associated web page, if a web page is displayed. This is
     * optional and {@code null} can be returned. This can be {@code null}.
     *
     * @return The content Uri from the associated web page
     */
    public Uri getLinkUri() {
        return mImpl.getLinkUri();
    }

    /**
     * On API 25 and later this forwards to the framework; with BaseImpl it has no effect.
     */
    public void requestPermission() {
        mImpl.requestPermission();
    }

    /**
     * Returns an object associated with this {@link InputContentInfoCompat}. This can be
     * {@code null} if the {@link InputContentInfo} instance associated with this
     * {@link InputContentInfoCompat} object is created on an old platform.
     *
     * @return Framework object
     */
    public Object getInputContentInfo() {
        return mImpl.getInputContentInfo();
    }

}
