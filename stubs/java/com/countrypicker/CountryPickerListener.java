// Stand-in for the country picker library's listener (com.countrypicker), which no registry serves.
// Told the name and ISO 3166 code of the country the user picked.
package com.countrypicker;

public interface CountryPickerListener {

    void onSelectCountry(String name, String code);
}
