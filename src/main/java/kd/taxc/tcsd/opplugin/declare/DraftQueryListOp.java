/*
 * Operation plugin that overrides nothing, so every inherited default hook runs unchanged.
 */
package kd.taxc.tcsd.opplugin.declare;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class DraftQueryListOp extends AbstractOperationServicePlugIn {

}
