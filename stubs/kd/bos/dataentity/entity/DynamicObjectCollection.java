package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** Stand-in for the host platform's list of data rows (an entry grid, a query result). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
