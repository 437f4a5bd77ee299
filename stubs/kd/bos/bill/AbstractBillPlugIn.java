package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in for the host platform's bill form plug-in base. */
public class AbstractBillPlugIn extends AbstractFormPlugin {
}
