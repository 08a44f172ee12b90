package cn.velnebex.core.web;

import android.support.v4.content.FileProvider;

/**
 * Adds no behavior of its own; all file sharing comes from FileProvider.
 */
public class UploadFileProvider extends FileProvider {
}
