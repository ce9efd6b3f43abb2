package de.alderix.apps.rebuild;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void startsWithFourTabs() {
        MainActivity activity = start().get();
        assertEquals(4, ((OmViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
    }
}
