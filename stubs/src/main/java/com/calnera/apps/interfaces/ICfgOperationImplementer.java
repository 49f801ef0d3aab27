// Stand-in for the host PLM platform API: plain views of the in-memory data of matrix.db.Store.
package com.calnera.apps.interfaces;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** Results of configured operations. */
public interface ICfgOperationImplementer {

    /** The instance a configured operation created. */
    final class NewInstanceCreatedResult {
        public final String instancePID;

        public NewInstanceCreatedResult(String instancePID) { this.instancePID = instancePID; }
    }

    /** The result of the operation on one instance. */
    final class ConfiguredOperationResult {
        public final Optional<NewInstanceCreatedResult> newInstanceCreatedResult;

        public ConfiguredOperationResult(NewInstanceCreatedResult created) {
            newInstanceCreatedResult = Optional.ofNullable(created);
        }
    }

    /** The results of one operation: physical id of each instance operated -> ConfiguredOperationResult. */
    final class ConfiguredOperationResults {
        public final Map<String, Object> results = new LinkedHashMap<>();
    }
}
