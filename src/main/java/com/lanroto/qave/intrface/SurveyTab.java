package com.lanroto.qave.intrface;

/**
 * Интерфейс для коммуникации с вкладками съемки
 */
public interface SurveyTab {

    /**
     * Every survey tab must implement all three callbacks.
     */
    void onTabSelected();

    void onListRefresh();

    void onListReplace();
}
