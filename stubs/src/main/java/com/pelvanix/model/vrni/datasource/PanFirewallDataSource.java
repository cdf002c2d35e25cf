// Stand-in for the maker's model library (not available): Palo Alto firewall data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;

public class PanFirewallDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
}
