/*
 * Collects file ids paired with login ids or device resource ids through a Builder and then fixes
 * them into a holder that exposes the deduplicated sets. Each accepted pair adds the file id to
 * the shared file set and the requester id to its own set. It also adds a "requesterId|fileId"
 * string to the matching filter set, so a login pair with login 7 and file 42 yields "7|42".
 * Callers get a Builder from newBuilder, make add calls, then call build. The holder is given the
 * Builder's own set instances, not copies.
 */
package com.me.fdaaa.core;

import java.util.HashSet;
import java.util.Set;

public class AuthorizationListHolder {
    /**
     * Used only for DEFAULT_INSTANCE, so that instance keeps every set null.
     */
    private AuthorizationListHolder() {
    }
    private AuthorizationListHolder(Set<Long> fileIDList, Set<Long> loginIdList, Set<Long> deviceResIdList, Set<String> loginConcatFilters, Set<String> deviceConcatFilters) {
        this.fileIDList = fileIDList;
        this.loginIdList = loginIdList;
        this.deviceResIdList = deviceResIdList;
        this.loginConcatFilters = loginConcatFilters;
        this.deviceConcatFilters = deviceConcatFilters;
    }

    private Set<Long> fileIDList; //file ids list
    private Set<Long> loginIdList; // login ids list
    private Set<Long> deviceResIdList; //devices reseource ids list
    private Set<String> loginConcatFilters; //filter set holding combination of loginID and fileID
    private Set<String> deviceConcatFilters; //filter set holding combination of deviceID and fileID
    
    /**
     * Builder is an inner class and needs an enclosing instance; this one exists so newBuilder can
     * create one.
     */
    private static final AuthorizationListHolder DEFAULT_INSTANCE = new AuthorizationListHolder();
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Returns an empty Builder on any holder; the holder's current sets are not carried over.
     */
    public Builder toBuilder() {
        return new Builder();
    }

    public class Builder {
        private Builder() {
        }
        private Set<Long> fileIDList = new HashSet<>();
        private Set<Long> loginIdList = new HashSet<>();
        private Set<Long> deviceResIdList = new HashSet<>();
        private Set<String> loginConcatFilters = new HashSet<>();
        private Set<String> deviceConcatFilters = new HashSet<>();

        /**
         * The file id goes into one set shared by logins and devices, while the requester id and
         * the pair key go only into the sets passed by the caller.
         */
        private void add(Long fileId, Long requestorId, Set<Long> requestorList, Set<String> requestorConcatFilter) {
            fileIDList.add(fileId);
            requestorList.add(requestorId);
            StringBuilder sb = new StringBuilder();
            sb.append(requestorId);
            sb.append("|");
            sb.append(fileId);
            requestorConcatFilter.add(sb.toString());
        }

        /**
         * A pair with either id null is ignored, so no partial key such as "7|null" is ever
         * recorded.
         */
        public void addLoginRequest(Long loginId, Long fileId) {
            if (loginId != null && fileId != null) {
                add(fileId, loginId, loginIdList, loginConcatFilters);
            }
        }
        public void addDeviceRequest(Long deviceResId, Long fileId) {
            if (deviceResId != null && fileId != null) {
                add(fileId, deviceResId, deviceResIdList, deviceConcatFilters);
            }
        }

        /**
         * The new holder refers to this Builder's sets, so adds made after build also show in it.
         */
        public AuthorizationListHolder build() {
            return new AuthorizationListHolder(fileIDList, loginIdList, deviceResIdList, loginConcatFilters, deviceConcatFilters);
        }
    }


    public Set<Long> getFileIDList() {
        return fileIDList;
    }

    public Set<Long> getLoginIdList() {
        return loginIdList;
    }

    public Set<Long> getDeviceResIdList() {
        return deviceResIdList;
    }

    public Set<String> getLoginConcatFilters() {
        return loginConcatFilters;
    }

    public Set<String> getDeviceConcatFilters() {
        return deviceConcatFilters;
    }
}
