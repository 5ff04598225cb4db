// Stand-in for Firebase JobDispatcher's job description (no version of the library is served).
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
