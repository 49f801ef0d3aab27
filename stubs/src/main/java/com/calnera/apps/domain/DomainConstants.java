// Stand-in for the host PLM platform API: names of the application schema.
package com.calnera.apps.domain;

public interface DomainConstants {
    String SELECT_NAME = "name";
    String SELECT_REVISION = "revision";

    String TYPE_PART = "Part";
    String TYPE_PART_FAMILY = "Part Family";
    String TYPE_CAD_MODEL = "CAD Model";

    String RELATIONSHIP_EBOM = "EBOM";
    String RELATIONSHIP_PART_SPECIFICATION = "Part Specification";

    String ATTRIBUTE_FIND_NUMBER = "Find Number";
    String ATTRIBUTE_QUANTITY = "Quantity";
    String ATTRIBUTE_UNIT_OF_MEASURE = "Unit of Measure";
    String ATTRIBUTE_PRIMARY_IMAGE = "Primary Image";

    String POLICY_EC_PART = "EC Part";
    String STATE_PART_RELEASE = "Release";

    String FORMAT_GENERIC = "generic";
}
