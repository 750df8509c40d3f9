package com.ixvatro.MdvCompanion;

import android.support.v4.content.FileProvider;

/**
 * just derive from FileProvider. No extra code is needed
 */

public class MdvFileProvider extends FileProvider
{
}
