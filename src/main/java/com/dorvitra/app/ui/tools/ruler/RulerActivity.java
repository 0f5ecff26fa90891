package com.dorvitra.app.ui.tools.ruler;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.dorvitra.app.R;
import com.dorvitra.app.ui.base.BaseActivity;
import com.dorvitra.app.ui.tools.widget.RulerView;

public class RulerActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ruler);
        setupTopBar(R.string.tool_ruler);
        final RulerView ruler = findViewById(R.id.ruler_view);
        RadioGroup group = findViewById(R.id.rg_unit);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                // A checked id of rb_inch maps to inches. Any other id, including -1 when the
                // group is cleared, maps to centimetres.
                ruler.setUnit(checkedId == R.id.rb_inch ? RulerView.UNIT_INCH : RulerView.UNIT_CM);
            }
        });
    }
}
