class Labels {

    // Tvary slov "den", "hodina", "minuta", "vteřina" podle čísla
    // Na pozici 0 je tvar pro číslo 1,
    // na pozici 1 pro čísla 2 až 4,
    // na pozici 2 pro ostatní
    static final String[] dayForms = {"den", "dny", "dnů"};
    static final String[] hourForms = {"hodinu", "hodiny", "hodin"};
    static final String[] minuteForms = {"minutu", "minuty", "minut"};
    static final String[] secondForms = {"vteřinu", "vteřiny", "vteřin"};
    
    // Popisy voleb z menu Nastavení
    static final String[] speedNames = {
        "Pomalu", "Normálně", "Rychle"
    };
    static final String[] graphicsNames = {
        "Malá", "Velká"
    };
    /**
     * Indexes 0, 1, 2 correspond to the settings bits 64, 32, 16.
     */
    static final String[] effectsNames = {
        "Zvuky", "Vibrace", "Podsvícení"
    };

}
