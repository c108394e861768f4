// Stand-in for the StartApp SDK's ad object (com.startapp.android.publish.Ad).
package com.startapp.android.publish;

public class Ad {
}
