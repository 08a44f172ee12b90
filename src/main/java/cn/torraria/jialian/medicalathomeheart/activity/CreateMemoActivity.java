/*
 * Subclasses SimpleActivity without adding or overriding anything, so it behaves exactly like its
 * base.
 */
package cn.torraria.jialian.medicalathomeheart.activity;

import cn.torraria.jialian.medicalathomeheart.activity.base.SimpleActivity;

public class CreateMemoActivity extends SimpleActivity {
}
