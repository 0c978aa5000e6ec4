package com.norvelor.encuratecore.instructions;

import com.norvelor.encuratecore.NavbarActivity;

// SKELETON: written out in issue 5.
public class InfoActivity extends NavbarActivity {
}
