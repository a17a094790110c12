/*
 * Supplies the four pages of a survey view pager: a data table and three drawings. getItem builds
 * a new fragment each time it is called and stores it, so getFragment returns the page most
 * recently built at that position, or null before the pager has asked for it.
 */
package com.lanroto.qave.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lanroto.qave.fragment.DataTable;
import com.lanroto.qave.fragment.graphic.ExtendedElevation;
import com.lanroto.qave.fragment.graphic.Plan;
import com.lanroto.qave.fragment.graphic.Section;

public class TabsPager extends FragmentPagerAdapter {
    private static final int SIZE = 4;
    private Fragment[] fragments;
    /**
     * One bundle carrying surveyId, handed to all three drawing fragments; DataTable gets no
     * arguments.
     */
    private Bundle args;

    public TabsPager(FragmentManager fm, long surveyId) {
        super(fm);

        fragments = new Fragment[SIZE];

        args = new Bundle();
        args.putLong("surveyId", surveyId);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                fragments[0] = new DataTable();
                break;
            case 1:
                Plan plan = new Plan();
                plan.setArguments(args);
                fragments[1] = plan;
                break;
            case 2:
                Section section = new Section();
                section.setArguments(args);
                fragments[2] = section;
                break;
            case 3:
                ExtendedElevation extendedElevation = new ExtendedElevation();
                extendedElevation.setArguments(args);
                fragments[3] = extendedElevation;
                break;
        }
        // A position outside 0 to 3 skips every case, and getFragment then throws
        // ArrayIndexOutOfBoundsException.
        return getFragment(position);
    }

    public Fragment getFragment(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return SIZE;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE; // fragments are recreated on every data set change
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // No page has a title.
        return null;
    }
}
