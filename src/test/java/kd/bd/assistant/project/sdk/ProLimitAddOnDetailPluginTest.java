/*
 * Checks that ProLimitAddOnDetailPlugin, used through its interface, reports that rows may be
 * added only on the detail.
 */
package kd.bd.assistant.project.sdk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bd.assistant.project.sdk.impl.ProLimitAddOnDetailPlugin;
import kd.bd.assistant.project.sdk.inter.IProLimitAddOnDetailPlugin;

class ProLimitAddOnDetailPluginTest {

    @Test
    void limitsAddingRowsToDetail() {
        IProLimitAddOnDetailPlugin plugin = new ProLimitAddOnDetailPlugin();
        assertTrue(plugin.limitOnlyAddOnDetail());
    }
}
