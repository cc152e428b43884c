/*
 * Base type for what is to be signed; the Files variant holds a file data source and an
 * insertion-ordered set of file names.
 */
package com.lorrivel.ccx509.core.xades;

import com.lorrivel.ccx509.xades.FileDataSource;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public abstract class SignableData {

    public static class Files extends SignableData {
        private final Set<String> fileList;
        private final FileDataSource fds;

        public Files(FileDataSource fds, Set<String> fileList) {
            // The LinkedHashSet copy keeps the caller's iteration order; a null data source throws
            // NullPointerException.
            this.fileList = new LinkedHashSet<>(fileList);
            this.fds = Objects.requireNonNull(fds);
        }

        public Set<String> getFiles() {
            return Collections.unmodifiableSet(fileList);
        }

        public FileDataSource getFileDataSource() {
            return fds;
        }

        /**
         * Always returns true for this variant.
         */
        public boolean isFile() {
            return true;
        }
    }

}
