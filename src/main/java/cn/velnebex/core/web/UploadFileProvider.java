/*
 * An unchanged FileProvider subclass that can be declared as a content provider of its own.
 */
package cn.velnebex.core.web;

import androidx.core.content.FileProvider;

public class UploadFileProvider extends FileProvider {
}
