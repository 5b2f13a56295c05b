package com.obdera.oruxmaps;

import androidx.core.content.FileProvider;

// Subclass of the AndroidX FileProvider.
public class MyFileProvider extends FileProvider {
}
