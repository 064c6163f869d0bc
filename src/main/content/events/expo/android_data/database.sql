-- Content database of the sample event "expo" (Sample Expo 2027): the android_data package's
-- database.sqlite. build.sh (build_databases) turns this file into that file with sqlite3.
--
-- Table names are the names DatabaseEntityHelper.getTableName gives (EntityColumns.Entities) and
-- the columns are those of database/generated/EntityColumns, all read through
-- provider.MultiEventContentProvider. BRAND also has row_top and row_bottom, which the search
-- (OmniSearchUtils) and the brand list read. Conventions the app's queries rely on:
-- - times are epoch milliseconds; start_day_epoch is the start of the session's day in the
--   event's time zone (EVENT.time_zone); pub_date is epoch milliseconds as text;
-- - lists of uuids (documents, brands, productcategories, booths, products, LISTS.items) are
--   separated by spaces; BOOTH.location and PRODUCT.location are separated by ";" like their
--   location_title; SESSION.moderator is "category;person uuid,...";
--   CONTACT_DETAIL phone and email are "value;type,..." and CONTACT_DETAIL.uuid is the owner's uuid;
-- - "*" in location_title, track_title or first_product_category means "none";
-- - access = 0 hides a row; top-level sessions have parent NULL, sub-sessions the parent's uuid;
--   speakers are PERSON rows with ismoderator = 1;
-- - TRACK.color is a signed decimal ARGB int; map coordinates are normalised to 0..1 of the floor
--   map (centroid {"x":..,"y":..}, svg path "M x y L x y ... Z", bounding box {"x","y","w","h"});
-- - the navigation node of a booth has the booth location's uuid and the booth's annotation.

BEGIN TRANSACTION;

CREATE TABLE android_metadata (locale TEXT);

CREATE TABLE VERSION (
    version TEXT
);

CREATE TABLE EVENT (
    _id                     INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid                    TEXT,
    name                    TEXT,
    short_name              TEXT,
    start_time_epoch        INTEGER,
    end_time_epoch          INTEGER,
    time_zone               TEXT,
    language                TEXT,
    language_secondary      TEXT,
    imprint                 TEXT,
    km_jahr                 TEXT,
    km_veranstaltungsnummer TEXT
);

CREATE TABLE TRACK (
    _id         INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid        TEXT,
    event       TEXT,
    title       TEXT,
    short_title TEXT,
    track_order INTEGER,
    color       INTEGER
);

CREATE TABLE LOCATION (
    _id                             INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid                            TEXT,
    first_letter                    TEXT,
    upper                           TEXT,
    upper_short                     TEXT,
    lower                           TEXT,
    lower_short                     TEXT,
    row_top                         TEXT,
    row_middle                      TEXT,
    row_bottom                      TEXT,
    detail_title                    TEXT,
    floor_label                     TEXT,
    parent_uuid                     TEXT,
    map_width                       INTEGER,
    map_height                      INTEGER,
    bounding_box                    TEXT,
    annotation                      TEXT,
    map_original_full_url           TEXT,
    map_url_full_url                TEXT,
    meg_bb10_image_full_url         TEXT,
    meg_table_image_full_url        TEXT,
    meg_basic_detail_image_full_url TEXT,
    meg_detail_image_full_url       TEXT,
    map_original_full_url_binary    BLOB,
    meg_bb10_image_full_url_binary  BLOB,
    floor                           INTEGER,
    mapfloor                        INTEGER,
    display_as_map                  INTEGER DEFAULT 0,
    access                          INTEGER DEFAULT 1
);

CREATE TABLE ANNOTATION (
    _id                     INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid                    TEXT,
    label                   TEXT,
    map_location            TEXT,
    location                TEXT,
    meglink                 TEXT,
    centroid                TEXT,
    centroid_normalized     TEXT,
    svg_path                TEXT,
    svg_path_normalized     TEXT,
    bounding_box            TEXT,
    bounding_box_normalized TEXT,
    clickable               INTEGER DEFAULT 1
);

CREATE TABLE MAP_ANNOTATION (
    _id          INTEGER PRIMARY KEY AUTOINCREMENT,
    contentuuid  TEXT,
    boothuuid    TEXT,
    locationuuid TEXT,
    title        TEXT,
    rawx         REAL,
    rawy         REAL,
    rawwidth     REAL,
    rawheight    REAL,
    map_uuid     TEXT
);

CREATE TABLE BOOTH (
    _id                             INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid                            TEXT,
    external_id                     TEXT,
    first_letter                    TEXT,
    title                           TEXT,
    row_top                         TEXT,
    row_bottom                      TEXT,
    description                     TEXT,
    type                            TEXT,
    contact_person                  TEXT,
    people_titles                   TEXT,
    location                        TEXT,
    location_title                  TEXT,
    track_uuid                      TEXT,
    track_title                     TEXT,
    documents                       TEXT,
    booth_number                    TEXT,
    top_sponsor                     INTEGER DEFAULT 0,
    brands                          TEXT,
    productcategories               TEXT,
    first_product_category          TEXT,
    sharing_content                 TEXT,
    meg_table_image_full_url        TEXT,
    meg_basic_detail_image_full_url TEXT,
    meg_detail_image_full_url       TEXT,
    portrait_image_full_url         TEXT,
    portrait_summary                TEXT,
    portrait_text                   TEXT,
    my_plan                         INTEGER DEFAULT 0,
    recommended                     INTEGER DEFAULT 0,
    recommendation_priority         INTEGER,
    access                          INTEGER DEFAULT 1
);

CREATE TABLE BOOTH_LOCATION (
    _id          INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid         TEXT,
    booth_number TEXT,
    location     TEXT,
    booth        TEXT,
    annotation   TEXT,
    access       INTEGER DEFAULT 1
);

CREATE TABLE BRAND (
    _id                             INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid                            TEXT,
    first_letter                    TEXT,
    name                            TEXT,
    title                           TEXT,
    exhibitor_uuid                  TEXT,
    exhibitor                       TEXT,
    location                        TEXT,
    location_title                  TEXT,
    meg_default_image_full_url      TEXT,
    meg_thumb_image_full_url        TEXT,
    meg_horizontal_image_full_url   TEXT,
    meg_table_image_full_url        TEXT,
    meg_basic_detail_image_full_url TEXT,
    my_plan                         INTEGER DEFAULT 0,
    access                          INTEGER DEFAULT 1,
    row_top                         TEXT,
    row_bottom                      TEXT
);

CREATE TABLE PRODUCT_CATEGORY (
    _id            INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid           TEXT,
    event          TEXT,
    first_letter   TEXT,
    title          TEXT,
    row_top        TEXT,
    row_bottom     TEXT,
    parent_uuid    TEXT,
    booths         TEXT,
    products       TEXT,
    exhibitor_uuid TEXT,
    exhibitor      TEXT,
    access         INTEGER DEFAULT 1
);

CREATE TABLE PRODUCT (
    _id                             INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid                            TEXT,
    event                           TEXT,
    first_letter                    TEXT,
    title                           TEXT,
    title_secondary                 TEXT,
    row_top                         TEXT,
    row_bottom                      TEXT,
    description                     TEXT,
    description_secondary           TEXT,
    location                        TEXT,
    location_title                  TEXT,
    booth                           TEXT,
    exhibitor_uuid                  TEXT,
    exhibitor                       TEXT,
    documents                       TEXT,
    productcategories               TEXT,
    sharing_content                 TEXT,
    meg_table_image_full_url        TEXT,
    meg_basic_detail_image_full_url TEXT,
    meg_detail_image_full_url       TEXT,
    meg_full_image_full_url         TEXT,
    external_id                     TEXT,
    premium                         INTEGER DEFAULT 0,
    my_plan                         INTEGER DEFAULT 0,
    recommended                     INTEGER DEFAULT 0,
    access                          INTEGER DEFAULT 1
);

CREATE TABLE PERSON (
    _id                             INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid                            TEXT,
    first_letter                    TEXT,
    full_name                       TEXT,
    title                           TEXT,
    first_name                      TEXT,
    last_name                       TEXT,
    position                        TEXT,
    company                         TEXT,
    recommended                     INTEGER DEFAULT 0,
    row_top                         TEXT,
    row_bottom                      TEXT,
    description                     TEXT,
    contact_detail                  TEXT,
    documents                       TEXT,
    survey_link                     TEXT,
    rating_link                     TEXT,
    country                         TEXT,
    exhibitor_uuid                  TEXT,
    exhibitor                       TEXT,
    meg_table_image_full_url        TEXT,
    meg_basic_detail_image_full_url TEXT,
    my_plan                         INTEGER DEFAULT 0,
    ismoderator                     INTEGER DEFAULT 0,
    access                          INTEGER DEFAULT 1
);

CREATE TABLE MODERATOR (
    _id             INTEGER PRIMARY KEY AUTOINCREMENT,
    sessionuuid     TEXT,
    person          TEXT,
    category        TEXT,
    moderator_order INTEGER
);

CREATE TABLE SESSION (
    _id                             INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid                            TEXT,
    external_id                     TEXT,
    first_letter                    TEXT,
    title                           TEXT,
    row_top                         TEXT,
    row_bottom                      TEXT,
    start_day_epoch                 INTEGER,
    start_day                       TEXT,
    start_time_epoch                INTEGER,
    start_time                      TEXT,
    end_day_epoch                   INTEGER,
    end_day                         TEXT,
    end_time_epoch                  INTEGER,
    end_time                        TEXT,
    type                            TEXT,
    description                     TEXT,
    parent                          TEXT,
    sponsored_by                    TEXT,
    moderator                       TEXT,
    people_titles                   TEXT,
    moderator_titles                TEXT,
    location                        TEXT,
    location_title                  TEXT,
    documents                       TEXT,
    track_uuid                      TEXT,
    track_title                     TEXT,
    exhibitor_uuid                  TEXT,
    exhibitor                       TEXT,
    recurring_session               TEXT,
    survey_link                     TEXT,
    rating_link                     TEXT,
    question_link                   TEXT,
    streaming_link                  TEXT,
    voting_link                     TEXT,
    sharing_content                 TEXT,
    session_type                    TEXT,
    km_dozent                       TEXT,
    km_art                          TEXT,
    km_themenschwerpunkt            TEXT,
    meg_table_image_full_url        TEXT,
    meg_basic_detail_image_full_url TEXT,
    meg_detail_image_full_url       TEXT,
    session_order                   INTEGER,
    rank                            INTEGER,
    recommended                     INTEGER DEFAULT 0,
    preview_session                 INTEGER DEFAULT 0,
    my_plan                         INTEGER DEFAULT 0,
    access                          INTEGER DEFAULT 1
);

CREATE TABLE DOCUMENT (
    _id                      INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid                     TEXT,
    external_id              TEXT,
    first_letter             TEXT,
    title                    TEXT,
    row_top                  TEXT,
    row_bottom               TEXT,
    file                     TEXT,
    file_full_url            TEXT,
    description              TEXT,
    filetype                 TEXT,
    meg_table_image_full_url TEXT,
    my_plan                  INTEGER DEFAULT 0,
    recommended              INTEGER DEFAULT 0,
    share                    INTEGER DEFAULT 1,
    download                 INTEGER DEFAULT 1,
    public                   INTEGER DEFAULT 1,
    access                   INTEGER DEFAULT 1
);

CREATE TABLE CONTACT_DETAIL (
    _id         INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid        TEXT,
    address     TEXT,
    zip         TEXT,
    city        TEXT,
    country     TEXT,
    website     TEXT,
    phone       TEXT,
    email       TEXT,
    linked_in   TEXT,
    facebook    TEXT,
    youtube     TEXT,
    instagram   TEXT,
    xing        TEXT,
    twitter     TEXT,
    google_plus TEXT
);

CREATE TABLE LISTS (
    _id               INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid              TEXT,
    title             TEXT,
    entity_type       TEXT,
    items             TEXT,
    access            INTEGER DEFAULT 1,
    highlight_on_maps INTEGER DEFAULT 0
);

CREATE TABLE MORE_TAB (
    _id            INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid           TEXT,
    event          TEXT,
    title          TEXT,
    type           TEXT,
    value_full_url TEXT,
    description    TEXT,
    link           TEXT,
    icon           TEXT,
    icon_url       TEXT,
    phone          TEXT,
    email          TEXT,
    website        TEXT,
    item_order     INTEGER,
    access         INTEGER DEFAULT 1
);

CREATE TABLE EVENT_NEWS (
    _id           INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid          TEXT,
    more_tab_uuid TEXT,
    more_tab_link TEXT,
    title         TEXT,
    pub_date      TEXT,
    description   TEXT,
    summary       TEXT,
    link          TEXT,
    enclosure_url TEXT,
    image_url     TEXT,
    read          INTEGER DEFAULT 0
);

CREATE TABLE EVENT_NEWS_ENCLOSURES (
    _id             INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid            TEXT,
    event_news_uuid TEXT,
    file_url        TEXT,
    file_type       TEXT,
    file_size       INTEGER
);

CREATE TABLE NODE (
    _id             INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid            TEXT,
    label           TEXT,
    node_type       TEXT,
    location_uuid   TEXT,
    annotation_uuid TEXT,
    x_normalized    REAL,
    y_normalized    REAL,
    x               REAL,
    y               REAL,
    access          INTEGER DEFAULT 1
);

CREATE TABLE EDGE (
    uuid     TEXT,
    node_a   TEXT,
    node_b   TEXT,
    distance REAL
);

CREATE TABLE SHORTEST_PATH (
    _id         INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid        TEXT,
    source      TEXT,
    destination TEXT,
    weight      REAL,
    edges       TEXT,
    access      INTEGER DEFAULT 1
);

INSERT INTO android_metadata (locale) VALUES ('en_US');

-- VERSION: version of the data package
INSERT INTO VERSION (version) VALUES ('1');

-- EVENT: the event itself
-- Sample Expo 2027, 14-15 September 2027, Hamburg, Europe/Berlin
INSERT INTO EVENT (uuid, name, short_name, start_time_epoch, end_time_epoch, time_zone, language, language_secondary, imprint) VALUES ('27b6905e-d6df-49ef-a028-de09a420bc45', 'Sample Expo 2027', 'Expo 2027', 1820905200000, 1821024000000, 'Europe/Berlin', 'en', 'de', 'Sample Expo GmbH, Messeplatz 1, 20357 Hamburg. Managing director: Jana Example. Register court: Amtsgericht Hamburg, HRB 00000.');

-- TRACK: tracks of sessions and exhibitors
-- Innovation Stage (colour #1E88E5)
INSERT INTO TRACK (uuid, event, title, short_title, track_order, color) VALUES ('expo-trk-innov', '27b6905e-d6df-49ef-a028-de09a420bc45', 'Innovation Stage', 'Innovation', 1, -14776091);
-- Business Forum (colour #43A047)
INSERT INTO TRACK (uuid, event, title, short_title, track_order, color) VALUES ('expo-trk-biz', '27b6905e-d6df-49ef-a028-de09a420bc45', 'Business Forum', 'Business', 2, -12345273);
-- Sustainability (colour #F4511E)
INSERT INTO TRACK (uuid, event, title, short_title, track_order, color) VALUES ('expo-trk-green', '27b6905e-d6df-49ef-a028-de09a420bc45', 'Sustainability', 'Green', 3, -765666);

-- LOCATION: floors (display_as_map = 1, mapfloor = floor index), halls and rooms
-- Floor 0 map: Ground floor (image placeholder as blob)
INSERT INTO LOCATION (uuid, first_letter, upper, upper_short, lower, lower_short, row_top, row_bottom, detail_title, floor_label, map_width, map_height, bounding_box, map_original_full_url, map_url_full_url, meg_bb10_image_full_url, meg_table_image_full_url, meg_bb10_image_full_url_binary, floor, mapfloor, display_as_map) VALUES ('expo-loc-gf', 'G', 'Sample Expo Centre Hamburg', 'SEC', 'Ground floor', '0', 'Ground floor', 'Sample Expo Centre Hamburg', 'Ground floor', 'Ground floor', 1000, 750, '{"x":0,"y":0,"w":1000,"h":750}', 'http://127.0.0.1:8085/assets/expo/maps/gf.pdf', 'http://127.0.0.1:8085/assets/expo/maps/gf.pdf', 'http://127.0.0.1:8085/assets/expo/maps/gf.png', 'http://127.0.0.1:8085/assets/expo/maps/gf_thumb.png', X'89504E470D0A1A0A0000000D49484452000000640000004B0802000000097AB5E0000000814944415478DAEDD0211100000804B0EF5F138724011530B8DD2DC1523D1C45812C59B264C992A540962C59B264C952204B962C59B2642990254B962C59B214C892254B962C590A64C992254B962C05B264C992254B960259B264C992254B812C59B264C992A540962C59B264C952204B962C59B2642990254B962C59B214C87AB114ED78658AF7A5770000000049454E44AE426082', 0, 0, 1);
-- Floor 1 map: First floor (image placeholder as blob)
INSERT INTO LOCATION (uuid, first_letter, upper, upper_short, lower, lower_short, row_top, row_bottom, detail_title, floor_label, map_width, map_height, bounding_box, map_original_full_url, map_url_full_url, meg_bb10_image_full_url, meg_table_image_full_url, meg_bb10_image_full_url_binary, floor, mapfloor, display_as_map) VALUES ('expo-loc-1f', 'F', 'Sample Expo Centre Hamburg', 'SEC', 'First floor', '1', 'First floor', 'Sample Expo Centre Hamburg', 'First floor', 'First floor', 1000, 750, '{"x":0,"y":0,"w":1000,"h":750}', 'http://127.0.0.1:8085/assets/expo/maps/1f.pdf', 'http://127.0.0.1:8085/assets/expo/maps/1f.pdf', 'http://127.0.0.1:8085/assets/expo/maps/1f.png', 'http://127.0.0.1:8085/assets/expo/maps/1f_thumb.png', X'89504E470D0A1A0A0000000D49484452000000640000004B0802000000097AB5E0000000814944415478DAEDD0211100000804B0EFDF118F22031530B8DD2DC1325D1C45812C59B264C992A540962C59B264C952204B962C59B2642990254B962C59B214C892254B962C590A64C992254B962C05B264C992254B960259B264C992254B812C59B264C992A540962C59B264C952204B962C59B2642990254B962C59B214C87AB12C7218C653AB80230000000049454E44AE426082', 1, 1, 1);
-- Hall A on Ground floor
INSERT INTO LOCATION (uuid, first_letter, upper, upper_short, lower, lower_short, row_top, row_middle, row_bottom, detail_title, floor_label, parent_uuid, floor, mapfloor, display_as_map, access) VALUES ('expo-loc-halla', 'H', 'Sample Expo Centre Hamburg', 'SEC', 'Hall A', 'A', 'Hall A', 'Exhibition hall', 'Ground floor', 'Hall A', 'Ground floor', 'expo-loc-gf', 0, 0, 0, 1);
-- Auditorium on Ground floor
INSERT INTO LOCATION (uuid, first_letter, upper, upper_short, lower, lower_short, row_top, row_middle, row_bottom, detail_title, floor_label, parent_uuid, annotation, floor, mapfloor, display_as_map, access) VALUES ('expo-loc-aud', 'A', 'Sample Expo Centre Hamburg', 'SEC', 'Auditorium', 'AUD', 'Auditorium', 'Conference room', 'Ground floor', 'Auditorium', 'Ground floor', 'expo-loc-gf', 'expo-ann-aud', 0, 0, 0, 1);
-- Hall B on First floor
INSERT INTO LOCATION (uuid, first_letter, upper, upper_short, lower, lower_short, row_top, row_middle, row_bottom, detail_title, floor_label, parent_uuid, floor, mapfloor, display_as_map, access) VALUES ('expo-loc-hallb', 'H', 'Sample Expo Centre Hamburg', 'SEC', 'Hall B', 'B', 'Hall B', 'Exhibition hall', 'First floor', 'Hall B', 'First floor', 'expo-loc-1f', 1, 1, 0, 1);
-- Hall C on First floor
INSERT INTO LOCATION (uuid, first_letter, upper, upper_short, lower, lower_short, row_top, row_middle, row_bottom, detail_title, floor_label, parent_uuid, floor, mapfloor, display_as_map, access) VALUES ('expo-loc-hallc', 'H', 'Sample Expo Centre Hamburg', 'SEC', 'Hall C', 'C', 'Hall C', 'Exhibition hall', 'First floor', 'Hall C', 'First floor', 'expo-loc-1f', 1, 1, 0, 1);
-- Room 1.1 on First floor
INSERT INTO LOCATION (uuid, first_letter, upper, upper_short, lower, lower_short, row_top, row_middle, row_bottom, detail_title, floor_label, parent_uuid, annotation, floor, mapfloor, display_as_map, access) VALUES ('expo-loc-r11', 'R', 'Sample Expo Centre Hamburg', 'SEC', 'Room 1.1', 'R11', 'Room 1.1', 'Conference room', 'First floor', 'Room 1.1', 'First floor', 'expo-loc-1f', 'expo-ann-r11', 1, 1, 0, 1);
-- Room 1.2 on First floor
INSERT INTO LOCATION (uuid, first_letter, upper, upper_short, lower, lower_short, row_top, row_middle, row_bottom, detail_title, floor_label, parent_uuid, annotation, floor, mapfloor, display_as_map, access) VALUES ('expo-loc-r12', 'R', 'Sample Expo Centre Hamburg', 'SEC', 'Room 1.2', 'R12', 'Room 1.2', 'Conference room', 'First floor', 'Room 1.2', 'First floor', 'expo-loc-1f', 'expo-ann-r12', 1, 1, 0, 1);
-- Backstage on Ground floor
INSERT INTO LOCATION (uuid, first_letter, upper, upper_short, lower, lower_short, row_top, row_middle, row_bottom, detail_title, floor_label, parent_uuid, floor, mapfloor, display_as_map, access) VALUES ('expo-loc-back', 'B', 'Sample Expo Centre Hamburg', 'SEC', 'Backstage', 'BS', 'Backstage', 'Staff area', 'Ground floor', 'Backstage', 'Ground floor', 'expo-loc-gf', 0, 0, 0, 0);

-- ANNOTATION: areas on a floor map (map_location = floor); location = hall or room
INSERT INTO ANNOTATION (uuid, label, map_location, location, meglink, centroid, centroid_normalized, svg_path, svg_path_normalized, bounding_box, bounding_box_normalized, clickable) VALUES ('expo-ann-a101', 'A-101', 'expo-loc-gf', 'expo-loc-halla', 'meglink://booths/expo-bth-acme', '{"x":150,"y":150}', '{"x":0.15,"y":0.2}', 'M 80 90 L 220 90 L 220 210 L 80 210 Z', 'M 0.08 0.12 L 0.22 0.12 L 0.22 0.28 L 0.08 0.28 Z', '{"x":80,"y":90,"w":140,"h":120}', '{"x":0.08,"y":0.12,"w":0.14,"h":0.16}', 1);
INSERT INTO ANNOTATION (uuid, label, map_location, location, meglink, centroid, centroid_normalized, svg_path, svg_path_normalized, bounding_box, bounding_box_normalized, clickable) VALUES ('expo-ann-a105', 'A-105', 'expo-loc-gf', 'expo-loc-halla', 'meglink://booths/expo-bth-north', '{"x":330,"y":150}', '{"x":0.33,"y":0.2}', 'M 260 90 L 400 90 L 400 210 L 260 210 Z', 'M 0.26 0.12 L 0.4 0.12 L 0.4 0.28 L 0.26 0.28 Z', '{"x":260,"y":90,"w":140,"h":120}', '{"x":0.26,"y":0.12,"w":0.14,"h":0.16}', 1);
INSERT INTO ANNOTATION (uuid, label, map_location, location, meglink, centroid, centroid_normalized, svg_path, svg_path_normalized, bounding_box, bounding_box_normalized, clickable) VALUES ('expo-ann-a110', 'A-110', 'expo-loc-gf', 'expo-loc-halla', 'meglink://booths/expo-bth-orbit', '{"x":510,"y":150}', '{"x":0.51,"y":0.2}', 'M 440 90 L 580 90 L 580 210 L 440 210 Z', 'M 0.44 0.12 L 0.58 0.12 L 0.58 0.28 L 0.44 0.28 Z', '{"x":440,"y":90,"w":140,"h":120}', '{"x":0.44,"y":0.12,"w":0.14,"h":0.16}', 1);
INSERT INTO ANNOTATION (uuid, label, map_location, location, meglink, centroid, centroid_normalized, svg_path, svg_path_normalized, bounding_box, bounding_box_normalized, clickable) VALUES ('expo-ann-a120', 'A-120', 'expo-loc-gf', 'expo-loc-halla', 'meglink://booths/expo-bth-lumen', '{"x":150,"y":390}', '{"x":0.15,"y":0.52}', 'M 80 330 L 220 330 L 220 450 L 80 450 Z', 'M 0.08 0.44 L 0.22 0.44 L 0.22 0.6 L 0.08 0.6 Z', '{"x":80,"y":330,"w":140,"h":120}', '{"x":0.08,"y":0.44,"w":0.14,"h":0.16}', 1);
INSERT INTO ANNOTATION (uuid, label, map_location, location, meglink, centroid, centroid_normalized, svg_path, svg_path_normalized, bounding_box, bounding_box_normalized, clickable) VALUES ('expo-ann-b201', 'B-201', 'expo-loc-1f', 'expo-loc-hallb', 'meglink://booths/expo-bth-lumen', '{"x":150,"y":150}', '{"x":0.15,"y":0.2}', 'M 80 90 L 220 90 L 220 210 L 80 210 Z', 'M 0.08 0.12 L 0.22 0.12 L 0.22 0.28 L 0.08 0.28 Z', '{"x":80,"y":90,"w":140,"h":120}', '{"x":0.08,"y":0.12,"w":0.14,"h":0.16}', 1);
INSERT INTO ANNOTATION (uuid, label, map_location, location, meglink, centroid, centroid_normalized, svg_path, svg_path_normalized, bounding_box, bounding_box_normalized, clickable) VALUES ('expo-ann-b210', 'B-210', 'expo-loc-1f', 'expo-loc-hallb', 'meglink://booths/expo-bth-green', '{"x":330,"y":150}', '{"x":0.33,"y":0.2}', 'M 260 90 L 400 90 L 400 210 L 260 210 Z', 'M 0.26 0.12 L 0.4 0.12 L 0.4 0.28 L 0.26 0.28 Z', '{"x":260,"y":90,"w":140,"h":120}', '{"x":0.26,"y":0.12,"w":0.14,"h":0.16}', 1);
INSERT INTO ANNOTATION (uuid, label, map_location, location, meglink, centroid, centroid_normalized, svg_path, svg_path_normalized, bounding_box, bounding_box_normalized, clickable) VALUES ('expo-ann-c301', 'C-301', 'expo-loc-1f', 'expo-loc-hallc', 'meglink://booths/expo-bth-pixel', '{"x":510,"y":150}', '{"x":0.51,"y":0.2}', 'M 440 90 L 580 90 L 580 210 L 440 210 Z', 'M 0.44 0.12 L 0.58 0.12 L 0.58 0.28 L 0.44 0.28 Z', '{"x":440,"y":90,"w":140,"h":120}', '{"x":0.44,"y":0.12,"w":0.14,"h":0.16}', 1);
INSERT INTO ANNOTATION (uuid, label, map_location, location, meglink, centroid, centroid_normalized, svg_path, svg_path_normalized, bounding_box, bounding_box_normalized, clickable) VALUES ('expo-ann-aud', 'Auditorium', 'expo-loc-gf', 'expo-loc-aud', 'meglink://locations/expo-loc-aud', '{"x":810,"y":262}', '{"x":0.81,"y":0.35}', 'M 660 75 L 960 75 L 960 450 L 660 450 Z', 'M 0.66 0.1 L 0.96 0.1 L 0.96 0.6 L 0.66 0.6 Z', '{"x":660,"y":75,"w":300,"h":375}', '{"x":0.66,"y":0.1,"w":0.3,"h":0.5}', 1);
INSERT INTO ANNOTATION (uuid, label, map_location, location, meglink, centroid, centroid_normalized, svg_path, svg_path_normalized, bounding_box, bounding_box_normalized, clickable) VALUES ('expo-ann-r11', 'Room 1.1', 'expo-loc-1f', 'expo-loc-r11', 'meglink://locations/expo-loc-r11', '{"x":730,"y":195}', '{"x":0.73,"y":0.26}', 'M 660 75 L 800 75 L 800 315 L 660 315 Z', 'M 0.66 0.1 L 0.8 0.1 L 0.8 0.42 L 0.66 0.42 Z', '{"x":660,"y":75,"w":140,"h":240}', '{"x":0.66,"y":0.1,"w":0.14,"h":0.32}', 1);
INSERT INTO ANNOTATION (uuid, label, map_location, location, meglink, centroid, centroid_normalized, svg_path, svg_path_normalized, bounding_box, bounding_box_normalized, clickable) VALUES ('expo-ann-r12', 'Room 1.2', 'expo-loc-1f', 'expo-loc-r12', 'meglink://locations/expo-loc-r12', '{"x":890,"y":195}', '{"x":0.89,"y":0.26}', 'M 820 75 L 960 75 L 960 315 L 820 315 Z', 'M 0.82 0.1 L 0.96 0.1 L 0.96 0.42 L 0.82 0.42 Z', '{"x":820,"y":75,"w":140,"h":240}', '{"x":0.82,"y":0.1,"w":0.14,"h":0.32}', 1);

-- MAP_ANNOTATION: booth areas with raw map coordinates
INSERT INTO MAP_ANNOTATION (contentuuid, boothuuid, locationuuid, title, rawx, rawy, rawwidth, rawheight, map_uuid) VALUES ('expo-ann-a101', 'expo-bth-acme', 'expo-loc-halla', 'Acme Robotics', 80.0, 90.0, 140.0, 120.0, 'expo-loc-gf');
INSERT INTO MAP_ANNOTATION (contentuuid, boothuuid, locationuuid, title, rawx, rawy, rawwidth, rawheight, map_uuid) VALUES ('expo-ann-a105', 'expo-bth-north', 'expo-loc-halla', 'Northwind Freight', 260.0, 90.0, 140.0, 120.0, 'expo-loc-gf');
INSERT INTO MAP_ANNOTATION (contentuuid, boothuuid, locationuuid, title, rawx, rawy, rawwidth, rawheight, map_uuid) VALUES ('expo-ann-a110', 'expo-bth-orbit', 'expo-loc-halla', 'Orbit Ventures', 440.0, 90.0, 140.0, 120.0, 'expo-loc-gf');
INSERT INTO MAP_ANNOTATION (contentuuid, boothuuid, locationuuid, title, rawx, rawy, rawwidth, rawheight, map_uuid) VALUES ('expo-ann-a120', 'expo-bth-lumen', 'expo-loc-halla', 'Lumen Labs', 80.0, 330.0, 140.0, 120.0, 'expo-loc-gf');
INSERT INTO MAP_ANNOTATION (contentuuid, boothuuid, locationuuid, title, rawx, rawy, rawwidth, rawheight, map_uuid) VALUES ('expo-ann-b201', 'expo-bth-lumen', 'expo-loc-hallb', 'Lumen Labs', 80.0, 90.0, 140.0, 120.0, 'expo-loc-1f');
INSERT INTO MAP_ANNOTATION (contentuuid, boothuuid, locationuuid, title, rawx, rawy, rawwidth, rawheight, map_uuid) VALUES ('expo-ann-b210', 'expo-bth-green', 'expo-loc-hallb', 'Greenfield Energy', 260.0, 90.0, 140.0, 120.0, 'expo-loc-1f');
INSERT INTO MAP_ANNOTATION (contentuuid, boothuuid, locationuuid, title, rawx, rawy, rawwidth, rawheight, map_uuid) VALUES ('expo-ann-c301', 'expo-bth-pixel', 'expo-loc-hallc', 'Pixel & Print', 440.0, 90.0, 140.0, 120.0, 'expo-loc-1f');

-- BOOTH: exhibitors
-- Acme Robotics: Hall A, Booth A-101, top sponsor, recommended
INSERT INTO BOOTH (uuid, external_id, first_letter, title, row_top, row_bottom, description, type, contact_person, people_titles, location, location_title, track_uuid, track_title, documents, booth_number, top_sponsor, brands, productcategories, first_product_category, sharing_content, meg_table_image_full_url, meg_basic_detail_image_full_url, meg_detail_image_full_url, portrait_image_full_url, portrait_summary, portrait_text, recommended, recommendation_priority, access) VALUES ('expo-bth-acme', 'EXH-ACME', 'A', 'Acme Robotics', 'Acme Robotics', 'Hall A, Booth A-101', '<p>Acme Robotics builds collaborative robot arms for small and medium manufacturers.</p>', 'Exhibitor', 'expo-per-larsen', 'Greta Larsen', 'expo-loc-halla', 'Hall A', 'expo-trk-innov', 'Innovation Stage', 'expo-doc-acmesheet', 'A-101', 1, 'expo-brd-acmeind expo-brd-acmehome', 'expo-cat-auto expo-cat-robots', 'Automation', 'Acme Robotics at Sample Expo 2027 - Hall A, Booth A-101', 'http://127.0.0.1:8085/assets/expo/images/logo_acme.png', 'http://127.0.0.1:8085/assets/expo/images/logo_acme.png', 'http://127.0.0.1:8085/assets/expo/images/logo_acme.png', 'http://127.0.0.1:8085/assets/expo/images/portrait_acme.png', 'Robots that work next to people.', '<p>Founded in 2009 in Munich, Acme Robotics employs 420 people and ships to 38 countries.</p>', 1, 10, 1);
-- Northwind Freight: Hall A, Booth A-105
INSERT INTO BOOTH (uuid, external_id, first_letter, title, row_top, row_bottom, description, type, location, location_title, track_uuid, track_title, booth_number, top_sponsor, brands, productcategories, first_product_category, sharing_content, meg_table_image_full_url, meg_basic_detail_image_full_url, meg_detail_image_full_url, recommended, recommendation_priority, access) VALUES ('expo-bth-north', 'EXH-NORTH', 'N', 'Northwind Freight', 'Northwind Freight', 'Hall A, Booth A-105', '<p>Freight forwarding and trade-fair logistics, from crate to booth.</p>', 'Exhibitor', 'expo-loc-halla', 'Hall A', 'expo-trk-biz', 'Business Forum', 'A-105', 0, 'expo-brd-northexp', 'expo-cat-logi', 'Logistics', 'Northwind Freight at Sample Expo 2027 - Hall A, Booth A-105', 'http://127.0.0.1:8085/assets/expo/images/logo_north.png', 'http://127.0.0.1:8085/assets/expo/images/logo_north.png', 'http://127.0.0.1:8085/assets/expo/images/logo_north.png', 0, 0, 1);
-- Lumen Labs: Hall B, Booth B-201, Hall A, Booth A-120, top sponsor, recommended
INSERT INTO BOOTH (uuid, external_id, first_letter, title, row_top, row_bottom, description, type, contact_person, people_titles, location, location_title, track_uuid, track_title, booth_number, top_sponsor, productcategories, first_product_category, sharing_content, meg_table_image_full_url, meg_basic_detail_image_full_url, meg_detail_image_full_url, portrait_summary, portrait_text, recommended, recommendation_priority, access) VALUES ('expo-bth-lumen', 'EXH-LUMEN', 'L', 'Lumen Labs', 'Lumen Labs', 'Hall B, Booth B-201, Hall A, Booth A-120', '<p>AI assistants and analytics for exhibitors. Meet us in Hall B and at our demo point in Hall A.</p>', 'Start-up', 'expo-per-tanaka', 'Hiro Tanaka', 'expo-loc-hallb;expo-loc-halla', 'Hall B;Hall A', 'expo-trk-innov', 'Innovation Stage', 'B-201, A-120', 1, 'expo-cat-soft', 'Software', 'Lumen Labs at Sample Expo 2027 - Hall B, Booth B-201, Hall A, Booth A-120', 'http://127.0.0.1:8085/assets/expo/images/logo_lumen.png', 'http://127.0.0.1:8085/assets/expo/images/logo_lumen.png', 'http://127.0.0.1:8085/assets/expo/images/logo_lumen.png', 'Data-driven booths.', '<p>Lumen Labs was founded in Lyon in 2021.</p>', 1, 5, 1);
-- Greenfield Energy: Hall B, Booth B-210
INSERT INTO BOOTH (uuid, external_id, first_letter, title, row_top, row_bottom, description, type, location, location_title, track_uuid, track_title, booth_number, top_sponsor, brands, productcategories, first_product_category, sharing_content, meg_table_image_full_url, meg_basic_detail_image_full_url, meg_detail_image_full_url, recommended, recommendation_priority, access) VALUES ('expo-bth-green', 'EXH-GREEN', 'G', 'Greenfield Energy', 'Greenfield Energy', 'Hall B, Booth B-210', '<p>Solar roof tiles and storage for commercial buildings.</p>', 'Exhibitor', 'expo-loc-hallb', 'Hall B', 'expo-trk-green', 'Sustainability', 'B-210', 0, 'expo-brd-greensolar', 'expo-cat-energy', 'Energy', 'Greenfield Energy at Sample Expo 2027 - Hall B, Booth B-210', 'http://127.0.0.1:8085/assets/expo/images/logo_green.png', 'http://127.0.0.1:8085/assets/expo/images/logo_green.png', 'http://127.0.0.1:8085/assets/expo/images/logo_green.png', 0, 0, 1);
-- Orbit Ventures: Hall A, Booth A-110
INSERT INTO BOOTH (uuid, external_id, first_letter, title, row_top, row_bottom, description, type, location, location_title, track_uuid, track_title, booth_number, top_sponsor, productcategories, first_product_category, sharing_content, recommended, recommendation_priority, access) VALUES ('expo-bth-orbit', 'EXH-ORBIT', 'O', 'Orbit Ventures', 'Orbit Ventures', 'Hall A, Booth A-110', '<p>Early-stage investor for industrial technology.</p>', 'Investor', 'expo-loc-halla', 'Hall A', 'expo-trk-biz', 'Business Forum', 'A-110', 0, 'expo-cat-serv', 'Services', 'Orbit Ventures at Sample Expo 2027 - Hall A, Booth A-110', 0, 0, 1);
-- Pixel & Print: Hall C, Booth C-301
INSERT INTO BOOTH (uuid, external_id, first_letter, title, row_top, row_bottom, description, type, location, location_title, track_uuid, track_title, booth_number, top_sponsor, productcategories, first_product_category, sharing_content, recommended, recommendation_priority, access) VALUES ('expo-bth-pixel', 'EXH-PIXEL', 'P', 'Pixel & Print', 'Pixel & Print', 'Hall C, Booth C-301', '<p>Large-format printing and digital signage for booths.</p>', 'Exhibitor', 'expo-loc-hallc', 'Hall C', 'expo-trk-biz', 'Business Forum', 'C-301', 0, 'expo-cat-serv expo-cat-soft', 'Services', 'Pixel & Print at Sample Expo 2027 - Hall C, Booth C-301', 0, 0, 1);
-- CloudNest Online: no booth on site (no location: the exhibitors' hall filter is offered only
-- when no booth has location_title "*")
INSERT INTO BOOTH (uuid, external_id, first_letter, title, row_top, row_bottom, description, type, location_title, track_title, top_sponsor, productcategories, first_product_category, sharing_content, recommended, recommendation_priority, access) VALUES ('expo-bth-cloud', 'EXH-CLOUD', 'C', 'CloudNest Online', 'CloudNest Online', 'Online exhibitor', '<p>Cloud hosting for event platforms. Online only, no booth on site.</p>', 'Online exhibitor', NULL, '*', 0, 'expo-cat-soft', 'Software', 'CloudNest Online at Sample Expo 2027', 0, 0, 1);
-- Stealth Startup: Hall A, Booth A-199, hidden (access = 0)
INSERT INTO BOOTH (uuid, external_id, first_letter, title, row_top, row_bottom, description, type, location, location_title, track_uuid, track_title, booth_number, top_sponsor, first_product_category, sharing_content, recommended, recommendation_priority, access) VALUES ('expo-bth-hidden', 'EXH-HIDDEN', 'S', 'Stealth Startup', 'Stealth Startup', 'Hall A, Booth A-199', '<p>Not announced yet.</p>', 'Start-up', 'expo-loc-halla', 'Hall A', 'expo-trk-innov', 'Innovation Stage', 'A-199', 0, '*', 'Stealth Startup at Sample Expo 2027 - Hall A, Booth A-199', 0, 0, 0);

-- BOOTH_LOCATION: booths of the exhibitors: number, hall and map annotation
INSERT INTO BOOTH_LOCATION (uuid, booth_number, location, booth, annotation) VALUES ('expo-bl-a101', 'A-101', 'expo-loc-halla', 'expo-bth-acme', 'expo-ann-a101');
INSERT INTO BOOTH_LOCATION (uuid, booth_number, location, booth, annotation) VALUES ('expo-bl-a105', 'A-105', 'expo-loc-halla', 'expo-bth-north', 'expo-ann-a105');
INSERT INTO BOOTH_LOCATION (uuid, booth_number, location, booth, annotation) VALUES ('expo-bl-a110', 'A-110', 'expo-loc-halla', 'expo-bth-orbit', 'expo-ann-a110');
INSERT INTO BOOTH_LOCATION (uuid, booth_number, location, booth, annotation) VALUES ('expo-bl-a120', 'A-120', 'expo-loc-halla', 'expo-bth-lumen', 'expo-ann-a120');
INSERT INTO BOOTH_LOCATION (uuid, booth_number, location, booth, annotation) VALUES ('expo-bl-b201', 'B-201', 'expo-loc-hallb', 'expo-bth-lumen', 'expo-ann-b201');
INSERT INTO BOOTH_LOCATION (uuid, booth_number, location, booth, annotation) VALUES ('expo-bl-b210', 'B-210', 'expo-loc-hallb', 'expo-bth-green', 'expo-ann-b210');
INSERT INTO BOOTH_LOCATION (uuid, booth_number, location, booth, annotation) VALUES ('expo-bl-c301', 'C-301', 'expo-loc-hallc', 'expo-bth-pixel', 'expo-ann-c301');

-- BRAND: brands of exhibitors
-- Brand of Acme Robotics
INSERT INTO BRAND (uuid, first_letter, name, title, exhibitor_uuid, exhibitor, location, location_title, meg_table_image_full_url, access, row_top, row_bottom) VALUES ('expo-brd-acmeind', 'A', 'Acme Industrial', 'Acme Industrial', 'expo-bth-acme', 'Acme Robotics', 'expo-loc-halla', 'Hall A', 'http://127.0.0.1:8085/assets/expo/images/brand_acmeind.png', 1, 'Acme Industrial', 'Acme Robotics');
-- Brand of Acme Robotics
INSERT INTO BRAND (uuid, first_letter, name, title, exhibitor_uuid, exhibitor, location, location_title, meg_table_image_full_url, access, row_top, row_bottom) VALUES ('expo-brd-acmehome', 'A', 'Acme Home', 'Acme Home', 'expo-bth-acme', 'Acme Robotics', 'expo-loc-halla', 'Hall A', 'http://127.0.0.1:8085/assets/expo/images/brand_acmehome.png', 1, 'Acme Home', 'Acme Robotics');
-- Brand of Northwind Freight
INSERT INTO BRAND (uuid, first_letter, name, title, exhibitor_uuid, exhibitor, location, location_title, meg_table_image_full_url, access, row_top, row_bottom) VALUES ('expo-brd-northexp', 'N', 'Northwind Express', 'Northwind Express', 'expo-bth-north', 'Northwind Freight', 'expo-loc-halla', 'Hall A', 'http://127.0.0.1:8085/assets/expo/images/brand_northexp.png', 1, 'Northwind Express', 'Northwind Freight');
-- Brand of Greenfield Energy
INSERT INTO BRAND (uuid, first_letter, name, title, exhibitor_uuid, exhibitor, location, location_title, meg_table_image_full_url, access, row_top, row_bottom) VALUES ('expo-brd-greensolar', 'G', 'Greenfield Solar', 'Greenfield Solar', 'expo-bth-green', 'Greenfield Energy', 'expo-loc-hallb', 'Hall B', 'http://127.0.0.1:8085/assets/expo/images/brand_greensolar.png', 1, 'Greenfield Solar', 'Greenfield Energy');
-- Brand of Stealth Startup, hidden (access = 0)
INSERT INTO BRAND (uuid, first_letter, name, title, exhibitor_uuid, exhibitor, location, location_title, meg_table_image_full_url, access, row_top, row_bottom) VALUES ('expo-brd-hidbrand', 'S', 'Secret Brand', 'Secret Brand', 'expo-bth-hidden', 'Stealth Startup', 'expo-loc-halla', 'Hall A', NULL, 0, 'Secret Brand', 'Stealth Startup');

-- PRODUCT_CATEGORY: product categories (parent_uuid for sub-categories) with their exhibitors and products
-- Automation
INSERT INTO PRODUCT_CATEGORY (uuid, event, first_letter, title, row_top, row_bottom, parent_uuid, booths, products, access) VALUES ('expo-cat-auto', '27b6905e-d6df-49ef-a028-de09a420bc45', 'A', 'Automation', 'Automation', 'Acme Robotics', NULL, 'expo-bth-acme', 'expo-prd-arm expo-prd-kit', 1);
-- Robots (sub-category of Automation)
INSERT INTO PRODUCT_CATEGORY (uuid, event, first_letter, title, row_top, row_bottom, parent_uuid, booths, products, access) VALUES ('expo-cat-robots', '27b6905e-d6df-49ef-a028-de09a420bc45', 'R', 'Robots', 'Robots', 'Acme Robotics', 'expo-cat-auto', 'expo-bth-acme', 'expo-prd-arm', 1);
-- Software
INSERT INTO PRODUCT_CATEGORY (uuid, event, first_letter, title, row_top, row_bottom, parent_uuid, booths, products, access) VALUES ('expo-cat-soft', '27b6905e-d6df-49ef-a028-de09a420bc45', 'S', 'Software', 'Software', 'Lumen Labs, Pixel & Print, CloudNest Online', NULL, 'expo-bth-lumen expo-bth-pixel expo-bth-cloud', 'expo-prd-assist expo-prd-analytics', 1);
-- Logistics
INSERT INTO PRODUCT_CATEGORY (uuid, event, first_letter, title, row_top, row_bottom, parent_uuid, booths, products, access) VALUES ('expo-cat-logi', '27b6905e-d6df-49ef-a028-de09a420bc45', 'L', 'Logistics', 'Logistics', 'Northwind Freight', NULL, 'expo-bth-north', 'expo-prd-fleet', 1);
-- Energy
INSERT INTO PRODUCT_CATEGORY (uuid, event, first_letter, title, row_top, row_bottom, parent_uuid, booths, products, access) VALUES ('expo-cat-energy', '27b6905e-d6df-49ef-a028-de09a420bc45', 'E', 'Energy', 'Energy', 'Greenfield Energy', NULL, 'expo-bth-green', 'expo-prd-tile', 1);
-- Services
INSERT INTO PRODUCT_CATEGORY (uuid, event, first_letter, title, row_top, row_bottom, parent_uuid, booths, products, access) VALUES ('expo-cat-serv', '27b6905e-d6df-49ef-a028-de09a420bc45', 'S', 'Services', 'Services', 'Orbit Ventures, Pixel & Print', NULL, 'expo-bth-orbit expo-bth-pixel', NULL, 1);
-- Internal, hidden (access = 0)
INSERT INTO PRODUCT_CATEGORY (uuid, event, first_letter, title, row_top, row_bottom, parent_uuid, booths, products, access) VALUES ('expo-cat-hid', '27b6905e-d6df-49ef-a028-de09a420bc45', 'I', 'Internal', 'Internal', NULL, NULL, NULL, NULL, 0);

-- PRODUCT: products
-- Product of Acme Robotics, premium
INSERT INTO PRODUCT (uuid, event, first_letter, title, title_secondary, row_top, row_bottom, description, description_secondary, location, location_title, booth, exhibitor_uuid, exhibitor, documents, productcategories, sharing_content, meg_table_image_full_url, meg_basic_detail_image_full_url, external_id, premium, access) VALUES ('expo-prd-arm', '27b6905e-d6df-49ef-a028-de09a420bc45', 'R', 'RoboArm X2', 'RoboArm X2', 'RoboArm X2', 'Acme Robotics', '<p>Collaborative six-axis arm, 10 kg payload.</p>', '<p>Collaborative six-axis arm, 10 kg payload.</p>', 'expo-loc-halla', 'Hall A', 'expo-bth-acme', 'expo-bth-acme', 'Acme Robotics', 'expo-doc-armsheet', 'expo-cat-auto expo-cat-robots', 'RoboArm X2 by Acme Robotics at Sample Expo 2027', 'http://127.0.0.1:8085/assets/expo/images/product_arm.png', 'http://127.0.0.1:8085/assets/expo/images/product_arm.png', 'PRD-ARM', 1, 1);
-- Product of Acme Robotics
INSERT INTO PRODUCT (uuid, event, first_letter, title, title_secondary, row_top, row_bottom, description, description_secondary, location, location_title, booth, exhibitor_uuid, exhibitor, documents, productcategories, sharing_content, meg_table_image_full_url, meg_basic_detail_image_full_url, external_id, premium, access) VALUES ('expo-prd-kit', '27b6905e-d6df-49ef-a028-de09a420bc45', 'C', 'Conveyor Control Kit', 'Conveyor Control Kit', 'Conveyor Control Kit', 'Acme Robotics', '<p>Retrofit kit that lets a RoboArm drive existing conveyors.</p>', '<p>Retrofit kit that lets a RoboArm drive existing conveyors.</p>', 'expo-loc-halla', 'Hall A', 'expo-bth-acme', 'expo-bth-acme', 'Acme Robotics', NULL, 'expo-cat-auto', 'Conveyor Control Kit by Acme Robotics at Sample Expo 2027', NULL, NULL, 'PRD-KIT', 0, 1);
-- Product of Northwind Freight
INSERT INTO PRODUCT (uuid, event, first_letter, title, title_secondary, row_top, row_bottom, description, description_secondary, location, location_title, booth, exhibitor_uuid, exhibitor, documents, productcategories, sharing_content, meg_table_image_full_url, meg_basic_detail_image_full_url, external_id, premium, access) VALUES ('expo-prd-fleet', '27b6905e-d6df-49ef-a028-de09a420bc45', 'F', 'FleetTracker', 'FleetTracker', 'FleetTracker', 'Northwind Freight', '<p>Live tracking of every crate between warehouse and booth.</p>', '<p>Live tracking of every crate between warehouse and booth.</p>', 'expo-loc-halla', 'Hall A', 'expo-bth-north', 'expo-bth-north', 'Northwind Freight', NULL, 'expo-cat-logi', 'FleetTracker by Northwind Freight at Sample Expo 2027', NULL, NULL, 'PRD-FLEET', 0, 1);
-- Product of Lumen Labs, premium
INSERT INTO PRODUCT (uuid, event, first_letter, title, title_secondary, row_top, row_bottom, description, description_secondary, location, location_title, booth, exhibitor_uuid, exhibitor, documents, productcategories, sharing_content, meg_table_image_full_url, meg_basic_detail_image_full_url, external_id, premium, access) VALUES ('expo-prd-assist', '27b6905e-d6df-49ef-a028-de09a420bc45', 'L', 'Lumen Assistant', 'Lumen Assistant', 'Lumen Assistant', 'Lumen Labs', '<p>Chat assistant that answers visitor questions at the booth.</p>', '<p>Chat assistant that answers visitor questions at the booth.</p>', 'expo-loc-hallb;expo-loc-halla', 'Hall B;Hall A', 'expo-bth-lumen', 'expo-bth-lumen', 'Lumen Labs', NULL, 'expo-cat-soft', 'Lumen Assistant by Lumen Labs at Sample Expo 2027', 'http://127.0.0.1:8085/assets/expo/images/product_assist.png', 'http://127.0.0.1:8085/assets/expo/images/product_assist.png', 'PRD-ASSIST', 1, 1);
-- Product of Lumen Labs
INSERT INTO PRODUCT (uuid, event, first_letter, title, title_secondary, row_top, row_bottom, description, description_secondary, location, location_title, booth, exhibitor_uuid, exhibitor, documents, productcategories, sharing_content, meg_table_image_full_url, meg_basic_detail_image_full_url, external_id, premium, access) VALUES ('expo-prd-analytics', '27b6905e-d6df-49ef-a028-de09a420bc45', 'B', 'Booth Analytics', 'Booth Analytics', 'Booth Analytics', 'Lumen Labs', '<p>Visitor counts and dwell times per booth area.</p>', '<p>Visitor counts and dwell times per booth area.</p>', 'expo-loc-hallb;expo-loc-halla', 'Hall B;Hall A', 'expo-bth-lumen', 'expo-bth-lumen', 'Lumen Labs', NULL, 'expo-cat-soft', 'Booth Analytics by Lumen Labs at Sample Expo 2027', NULL, NULL, 'PRD-ANALYTICS', 0, 1);
-- Product of Greenfield Energy
INSERT INTO PRODUCT (uuid, event, first_letter, title, title_secondary, row_top, row_bottom, description, description_secondary, location, location_title, booth, exhibitor_uuid, exhibitor, documents, productcategories, sharing_content, meg_table_image_full_url, meg_basic_detail_image_full_url, external_id, premium, access) VALUES ('expo-prd-tile', '27b6905e-d6df-49ef-a028-de09a420bc45', 'S', 'SolarTile S', 'SolarTile S', 'SolarTile S', 'Greenfield Energy', '<p>Roof tile with an integrated 40 W solar cell.</p>', '<p>Roof tile with an integrated 40 W solar cell.</p>', 'expo-loc-hallb', 'Hall B', 'expo-bth-green', 'expo-bth-green', 'Greenfield Energy', NULL, 'expo-cat-energy', 'SolarTile S by Greenfield Energy at Sample Expo 2027', NULL, NULL, 'PRD-TILE', 0, 1);
-- Product of Stealth Startup, hidden (access = 0)
INSERT INTO PRODUCT (uuid, event, first_letter, title, title_secondary, row_top, row_bottom, description, description_secondary, location, location_title, booth, exhibitor_uuid, exhibitor, documents, productcategories, sharing_content, meg_table_image_full_url, meg_basic_detail_image_full_url, external_id, premium, access) VALUES ('expo-prd-proto', '27b6905e-d6df-49ef-a028-de09a420bc45', 'P', 'Prototype Z', 'Prototype Z', 'Prototype Z', 'Stealth Startup', '<p>Not announced yet.</p>', '<p>Not announced yet.</p>', 'expo-loc-halla', 'Hall A', 'expo-bth-hidden', 'expo-bth-hidden', 'Stealth Startup', NULL, NULL, 'Prototype Z by Stealth Startup at Sample Expo 2027', NULL, NULL, 'PRD-PROTO', 0, 0);

-- PERSON: speakers (ismoderator = 1), exhibitor staff and organisers
-- Speaker Dr. Anna Schmidt
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, documents, survey_link, rating_link, country, exhibitor_uuid, exhibitor, meg_table_image_full_url, meg_basic_detail_image_full_url, ismoderator, access) VALUES ('expo-per-schmidt', 'S', 'Dr. Anna Schmidt', 'Dr. Anna Schmidt', 'Anna', 'Schmidt', 'Chief Innovation Officer', 'Acme Robotics', 1, 'Dr. Anna Schmidt', 'Chief Innovation Officer, Acme Robotics', '<p>Anna Schmidt leads research and product strategy at Acme Robotics. She has spoken at trade fairs in Europe and Asia about collaborative robots.</p>', 'expo-per-schmidt', 'expo-doc-slides', 'https://survey.example.com/expo/schmidt', 'https://rating.example.com/expo/schmidt', 'Germany', 'expo-bth-acme', 'Acme Robotics', 'http://127.0.0.1:8085/assets/expo/images/speaker_schmidt.png', 'http://127.0.0.1:8085/assets/expo/images/speaker_schmidt.png', 1, 1);
-- Speaker Ben Okafor
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, exhibitor_uuid, exhibitor, meg_table_image_full_url, meg_basic_detail_image_full_url, ismoderator, access) VALUES ('expo-per-okafor', 'O', 'Ben Okafor', 'Ben Okafor', 'Ben', 'Okafor', 'Head of Logistics', 'Northwind Freight', 0, 'Ben Okafor', 'Head of Logistics, Northwind Freight', '<p>Ben Okafor runs the European hub network of Northwind Freight.</p>', 'expo-per-okafor', 'United Kingdom', 'expo-bth-north', 'Northwind Freight', 'http://127.0.0.1:8085/assets/expo/images/speaker_okafor.png', 'http://127.0.0.1:8085/assets/expo/images/speaker_okafor.png', 1, 1);
-- Speaker Chloe Martin
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, exhibitor_uuid, exhibitor, meg_table_image_full_url, meg_basic_detail_image_full_url, ismoderator, access) VALUES ('expo-per-martin', 'M', 'Chloe Martin', 'Chloe Martin', 'Chloe', 'Martin', 'AI Product Lead', 'Lumen Labs', 1, 'Chloe Martin', 'AI Product Lead, Lumen Labs', '<p>Chloe Martin builds conversational assistants for events.</p>', 'expo-per-martin', 'France', 'expo-bth-lumen', 'Lumen Labs', 'http://127.0.0.1:8085/assets/expo/images/speaker_martin.png', 'http://127.0.0.1:8085/assets/expo/images/speaker_martin.png', 1, 1);
-- Speaker David Kowalski
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, exhibitor_uuid, exhibitor, meg_table_image_full_url, meg_basic_detail_image_full_url, ismoderator, access) VALUES ('expo-per-kowalski', 'K', 'David Kowalski', 'David Kowalski', 'David', 'Kowalski', 'Community Manager', 'Greenfield Energy', 0, 'David Kowalski', 'Community Manager, Greenfield Energy', '<p>David Kowalski connects installers, customers and product teams.</p>', 'expo-per-kowalski', 'Poland', 'expo-bth-green', 'Greenfield Energy', 'http://127.0.0.1:8085/assets/expo/images/speaker_kowalski.png', 'http://127.0.0.1:8085/assets/expo/images/speaker_kowalski.png', 1, 1);
-- Speaker Elena Rossi
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, ismoderator, access) VALUES ('expo-per-rossi', 'R', 'Elena Rossi', 'Elena Rossi', 'Elena', 'Rossi', 'Moderator', 'Expo Media', 0, 'Elena Rossi', 'Moderator, Expo Media', '<p>Journalist and moderator, host of the Expo podcast.</p>', 'expo-per-rossi', 'Italy', 1, 1);
-- Speaker Farid Haddad
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, exhibitor_uuid, exhibitor, ismoderator, access) VALUES ('expo-per-haddad', 'H', 'Farid Haddad', 'Farid Haddad', 'Farid', 'Haddad', 'Venture Partner', 'Orbit Ventures', 0, 'Farid Haddad', 'Venture Partner, Orbit Ventures', '<p>Farid Haddad invests in hardware start-ups.</p>', 'expo-per-haddad', 'Germany', 'expo-bth-orbit', 'Orbit Ventures', 1, 1);
-- Speaker Harry Hidden, hidden (access = 0)
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, ismoderator, access) VALUES ('expo-per-hidden', 'H', 'Harry Hidden', 'Harry Hidden', 'Harry', 'Hidden', 'Speaker to be announced', 'Expo Media', 0, 'Harry Hidden', 'Speaker to be announced, Expo Media', NULL, 'expo-per-hidden', 'Germany', 1, 0);
-- Exhibitor staff / organiser Greta Larsen
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, exhibitor_uuid, exhibitor, ismoderator, access) VALUES ('expo-per-larsen', 'L', 'Greta Larsen', 'Greta Larsen', 'Greta', 'Larsen', 'Sales Manager', 'Acme Robotics', 0, 'Greta Larsen', 'Sales Manager, Acme Robotics', NULL, 'expo-per-larsen', 'Denmark', 'expo-bth-acme', 'Acme Robotics', 0, 1);
-- Exhibitor staff / organiser Hiro Tanaka
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, exhibitor_uuid, exhibitor, ismoderator, access) VALUES ('expo-per-tanaka', 'T', 'Hiro Tanaka', 'Hiro Tanaka', 'Hiro', 'Tanaka', 'Solutions Engineer', 'Lumen Labs', 0, 'Hiro Tanaka', 'Solutions Engineer, Lumen Labs', NULL, 'expo-per-tanaka', 'Japan', 'expo-bth-lumen', 'Lumen Labs', 0, 1);
-- Exhibitor staff / organiser Ines Weber
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, ismoderator, access) VALUES ('expo-per-weber', 'W', 'Ines Weber', 'Ines Weber', 'Ines', 'Weber', 'Event Office', 'Sample Expo GmbH', 0, 'Ines Weber', 'Event Office, Sample Expo GmbH', NULL, 'expo-per-weber', 'Germany', 0, 1);

-- MODERATOR: people of each session, by category (speaker, moderator, organizer)
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-plenary1', 'expo-per-schmidt', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-plenary1', 'expo-per-rossi', 'moderator', 2);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-plenary1', 'expo-per-weber', 'organizer', 3);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-logistics', 'expo-per-okafor', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-assistants', 'expo-per-martin', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-workshop', 'expo-per-schmidt', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-workshop', 'expo-per-martin', 'speaker', 2);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-workshop', 'expo-per-weber', 'organizer', 3);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-ws1', 'expo-per-schmidt', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-ws2', 'expo-per-martin', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-panel', 'expo-per-kowalski', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-panel', 'expo-per-haddad', 'speaker', 2);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-panel', 'expo-per-rossi', 'moderator', 3);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-tour1', 'expo-per-larsen', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-plenary2', 'expo-per-kowalski', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-startups', 'expo-per-okafor', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-startups', 'expo-per-haddad', 'speaker', 2);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-navdemo', 'expo-per-martin', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-preview', 'expo-per-haddad', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-tour2', 'expo-per-larsen', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-closing', 'expo-per-schmidt', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-closing', 'expo-per-rossi', 'moderator', 2);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('expo-ses-closing', 'expo-per-weber', 'organizer', 3);

-- SESSION: sessions
-- Opening Keynote: The Next Decade of Trade Fairs: 2027-09-14 09:30-10:30 Auditorium, Innovation Stage
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, sponsored_by, moderator, people_titles, moderator_titles, location, location_title, documents, track_uuid, track_title, exhibitor_uuid, exhibitor, recurring_session, survey_link, rating_link, question_link, streaming_link, voting_link, sharing_content, session_type, meg_table_image_full_url, meg_basic_detail_image_full_url, meg_detail_image_full_url, session_order, rank, recommended, preview_session, access) VALUES ('expo-ses-plenary1', 'SES-KEYNOTE1', 'O', 'Opening Keynote: The Next Decade of Trade Fairs', 'Opening Keynote: The Next Decade of Trade Fairs', 'Auditorium', 1820872800000, '2027-09-14', 1820907000000, '09:30', 1820872800000, '2027-09-14', 1820910600000, '10:30', 'Keynote', '<p>How hybrid formats, robotics and data change the way fairs are planned and visited.</p>', NULL, 'expo-bth-acme', 'speaker;expo-per-schmidt,moderator;expo-per-rossi', 'Dr. Anna Schmidt, Elena Rossi', 'Elena Rossi', 'expo-loc-aud', 'Auditorium', 'expo-doc-slides', 'expo-trk-innov', 'Innovation Stage', 'expo-bth-acme', 'Acme Robotics', NULL, 'https://survey.example.com/expo/plenary', 'https://rating.example.com/expo/plenary', 'https://questions.example.com/expo/plenary', 'https://stream.example.com/expo/plenary', 'https://voting.example.com/expo/plenary', 'Sample Expo 2027 - Opening Keynote: The Next Decade of Trade Fairs, 2027-09-14 09:30-10:30, Auditorium', 'Keynote', 'http://127.0.0.1:8085/assets/expo/images/session_plenary.png', 'http://127.0.0.1:8085/assets/expo/images/session_plenary.png', 'http://127.0.0.1:8085/assets/expo/images/session_plenary.png', 0, 1, 1, 0, 1);
-- Smart Logistics in Practice: 2027-09-14 11:00-12:00 Room 1.1, Business Forum
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('expo-ses-logistics', 'SES-LOGISTICS', 'S', 'Smart Logistics in Practice', 'Smart Logistics in Practice', 'Room 1.1', 1820872800000, '2027-09-14', 1820912400000, '11:00', 1820872800000, '2027-09-14', 1820916000000, '12:00', 'Talk', '<p>Case studies from three fairs: crates, customs and last-mile delivery to the booth.</p>', NULL, 'speaker;expo-per-okafor', 'Ben Okafor', 'expo-loc-r11', 'Room 1.1', 'expo-trk-biz', 'Business Forum', NULL, 'Sample Expo 2027 - Smart Logistics in Practice, 2027-09-14 11:00-12:00, Room 1.1', 'Talk', 0, 100, 0, 0, 1);
-- AI Assistants for Exhibitors: 2027-09-14 11:30-12:30 Room 1.2, Innovation Stage
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('expo-ses-assistants', 'SES-ASSISTANTS', 'A', 'AI Assistants for Exhibitors', 'AI Assistants for Exhibitors', 'Room 1.2', 1820872800000, '2027-09-14', 1820914200000, '11:30', 1820872800000, '2027-09-14', 1820917800000, '12:30', 'Talk', '<p>What chat assistants can and cannot do at a booth, with a live demo.</p>', NULL, 'speaker;expo-per-martin', 'Chloe Martin', 'expo-loc-r12', 'Room 1.2', 'expo-trk-innov', 'Innovation Stage', NULL, 'Sample Expo 2027 - AI Assistants for Exhibitors, 2027-09-14 11:30-12:30, Room 1.2', 'Talk', 0, 2, 1, 0, 1);
-- Hands-on Workshop: Digital Booth Design: 2027-09-14 14:00-17:00 Room 1.1, Innovation Stage
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('expo-ses-workshop', 'SES-WORKSHOP', 'H', 'Hands-on Workshop: Digital Booth Design', 'Hands-on Workshop: Digital Booth Design', 'Room 1.1', 1820872800000, '2027-09-14', 1820923200000, '14:00', 1820872800000, '2027-09-14', 1820934000000, '17:00', 'Workshop', '<p>A two-part workshop. Bring a laptop.</p>', NULL, 'speaker;expo-per-schmidt,speaker;expo-per-martin', 'Dr. Anna Schmidt, Chloe Martin', 'expo-loc-r11', 'Room 1.1', 'expo-trk-innov', 'Innovation Stage', NULL, 'Sample Expo 2027 - Hands-on Workshop: Digital Booth Design, 2027-09-14 14:00-17:00, Room 1.1', 'Workshop', 0, 100, 0, 0, 1);
-- Part 1: Planning the Visitor Journey: 2027-09-14 14:00-15:20 Room 1.1, Innovation Stage, sub-session of Hands-on Workshop: Digital Booth Design
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('expo-ses-ws1', 'SES-WS1', 'P', 'Part 1: Planning the Visitor Journey', 'Part 1: Planning the Visitor Journey', 'Room 1.1', 1820872800000, '2027-09-14', 1820923200000, '14:00', 1820872800000, '2027-09-14', 1820928000000, '15:20', 'Workshop', '<p>Mapping what visitors see, touch and remember.</p>', 'expo-ses-workshop', 'speaker;expo-per-schmidt', 'Dr. Anna Schmidt', 'expo-loc-r11', 'Room 1.1', 'expo-trk-innov', 'Innovation Stage', NULL, 'Sample Expo 2027 - Part 1: Planning the Visitor Journey, 2027-09-14 14:00-15:20, Room 1.1', 'Workshop', 1, 100, 0, 0, 1);
-- Part 2: Interactive Displays: 2027-09-14 15:40-17:00 Room 1.1, Innovation Stage, sub-session of Hands-on Workshop: Digital Booth Design
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('expo-ses-ws2', 'SES-WS2', 'P', 'Part 2: Interactive Displays', 'Part 2: Interactive Displays', 'Room 1.1', 1820872800000, '2027-09-14', 1820929200000, '15:40', 1820872800000, '2027-09-14', 1820934000000, '17:00', 'Workshop', '<p>Touch tables, screens and sensors that work in a noisy hall.</p>', 'expo-ses-workshop', 'speaker;expo-per-martin', 'Chloe Martin', 'expo-loc-r11', 'Room 1.1', 'expo-trk-innov', 'Innovation Stage', NULL, 'Sample Expo 2027 - Part 2: Interactive Displays, 2027-09-14 15:40-17:00, Room 1.1', 'Workshop', 2, 100, 0, 0, 1);
-- Panel: Sustainable Events: 2027-09-14 14:00-15:00 Room 1.2, Business Forum
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, sponsored_by, moderator, people_titles, moderator_titles, location, location_title, track_uuid, track_title, exhibitor_uuid, exhibitor, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('expo-ses-panel', 'SES-PANEL', 'P', 'Panel: Sustainable Events', 'Panel: Sustainable Events', 'Room 1.2', 1820872800000, '2027-09-14', 1820923200000, '14:00', 1820872800000, '2027-09-14', 1820926800000, '15:00', 'Panel', '<p>Reusable booths, green energy and travel: what organisers and exhibitors can do.</p>', NULL, 'expo-bth-green', 'speaker;expo-per-kowalski,speaker;expo-per-haddad,moderator;expo-per-rossi', 'David Kowalski, Farid Haddad, Elena Rossi', 'Elena Rossi', 'expo-loc-r12', 'Room 1.2', 'expo-trk-biz', 'Business Forum', 'expo-bth-green', 'Greenfield Energy', NULL, 'Sample Expo 2027 - Panel: Sustainable Events, 2027-09-14 14:00-15:00, Room 1.2', 'Panel', 0, 100, 0, 0, 1);
-- Guided Expo Tour: 2027-09-14 16:00-16:45 Hall A, Business Forum, recurring "tour"
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('expo-ses-tour1', 'SES-TOUR1', 'G', 'Guided Expo Tour', 'Guided Expo Tour', 'Hall A', 1820872800000, '2027-09-14', 1820930400000, '16:00', 1820872800000, '2027-09-14', 1820933100000, '16:45', 'Tour', '<p>A 45-minute walk past the highlights of Hall A. Meeting point: Hall A entrance.</p>', NULL, 'speaker;expo-per-larsen', 'Greta Larsen', 'expo-loc-halla', 'Hall A', 'expo-trk-biz', 'Business Forum', 'expo-rec-tour', 'Sample Expo 2027 - Guided Expo Tour, 2027-09-14 16:00-16:45, Hall A', 'Tour', 0, 100, 0, 0, 1);
-- Keynote: Building Communities around Products: 2027-09-15 09:30-10:30 Auditorium, Innovation Stage
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('expo-ses-plenary2', 'SES-KEYNOTE2', 'K', 'Keynote: Building Communities around Products', 'Keynote: Building Communities around Products', 'Auditorium', 1820959200000, '2027-09-15', 1820993400000, '09:30', 1820959200000, '2027-09-15', 1820997000000, '10:30', 'Keynote', '<p>Why customers who talk to each other buy again.</p>', NULL, 'speaker;expo-per-kowalski', 'David Kowalski', 'expo-loc-aud', 'Auditorium', 'expo-trk-innov', 'Innovation Stage', NULL, 'Sample Expo 2027 - Keynote: Building Communities around Products, 2027-09-15 09:30-10:30, Auditorium', 'Keynote', 0, 3, 1, 0, 1);
-- Financing Start-ups at Trade Shows: 2027-09-15 11:00-12:00 Room 1.1, Business Forum
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, sponsored_by, moderator, people_titles, location, location_title, track_uuid, track_title, exhibitor_uuid, exhibitor, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('expo-ses-startups', 'SES-STARTUPS', 'F', 'Financing Start-ups at Trade Shows', 'Financing Start-ups at Trade Shows', 'Room 1.1', 1820959200000, '2027-09-15', 1820998800000, '11:00', 1820959200000, '2027-09-15', 1821002400000, '12:00', 'Talk', '<p>What investors look for when they walk the halls.</p>', NULL, 'expo-bth-orbit', 'speaker;expo-per-okafor,speaker;expo-per-haddad', 'Ben Okafor, Farid Haddad', 'expo-loc-r11', 'Room 1.1', 'expo-trk-biz', 'Business Forum', 'expo-bth-orbit', 'Orbit Ventures', NULL, 'Sample Expo 2027 - Financing Start-ups at Trade Shows, 2027-09-15 11:00-12:00, Room 1.1', 'Talk', 0, 100, 0, 0, 1);
-- Live Demo: Indoor Navigation: 2027-09-15 11:00-11:45 Room 1.2, Innovation Stage
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('expo-ses-navdemo', 'SES-NAVDEMO', 'L', 'Live Demo: Indoor Navigation', 'Live Demo: Indoor Navigation', 'Room 1.2', 1820959200000, '2027-09-15', 1820998800000, '11:00', 1820959200000, '2027-09-15', 1821001500000, '11:45', 'Demo', '<p>Find any booth in two taps: the new navigation in the expo app.</p>', NULL, 'speaker;expo-per-martin', 'Chloe Martin', 'expo-loc-r12', 'Room 1.2', 'expo-trk-innov', 'Innovation Stage', NULL, 'Sample Expo 2027 - Live Demo: Indoor Navigation, 2027-09-15 11:00-11:45, Room 1.2', 'Demo', 0, 100, 0, 0, 1);
-- Preview: Sample Expo 2028: 2027-09-15 13:00-13:30 Auditorium, Business Forum, preview
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('expo-ses-preview', 'SES-PREVIEW', 'P', 'Preview: Sample Expo 2028', 'Preview: Sample Expo 2028', 'Auditorium', 1820959200000, '2027-09-15', 1821006000000, '13:00', 1820959200000, '2027-09-15', 1821007800000, '13:30', 'Announcement', '<p>First look at next year''s dates and halls.</p>', NULL, 'speaker;expo-per-haddad', 'Farid Haddad', 'expo-loc-aud', 'Auditorium', 'expo-trk-biz', 'Business Forum', NULL, 'Sample Expo 2027 - Preview: Sample Expo 2028, 2027-09-15 13:00-13:30, Auditorium', 'Announcement', 0, 100, 0, 1, 1);
-- Guided Expo Tour: 2027-09-15 16:00-16:45 Hall A, Business Forum, recurring "tour"
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('expo-ses-tour2', 'SES-TOUR2', 'G', 'Guided Expo Tour', 'Guided Expo Tour', 'Hall A', 1820959200000, '2027-09-15', 1821016800000, '16:00', 1820959200000, '2027-09-15', 1821019500000, '16:45', 'Tour', '<p>A 45-minute walk past the highlights of Hall A. Meeting point: Hall A entrance.</p>', NULL, 'speaker;expo-per-larsen', 'Greta Larsen', 'expo-loc-halla', 'Hall A', 'expo-trk-biz', 'Business Forum', 'expo-rec-tour', 'Sample Expo 2027 - Guided Expo Tour, 2027-09-15 16:00-16:45, Hall A', 'Tour', 0, 100, 0, 0, 1);
-- Closing Session and Awards: 2027-09-15 17:00-18:00 Auditorium, Business Forum
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, moderator_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('expo-ses-closing', 'SES-CLOSING', 'C', 'Closing Session and Awards', 'Closing Session and Awards', 'Auditorium', 1820959200000, '2027-09-15', 1821020400000, '17:00', 1820959200000, '2027-09-15', 1821024000000, '18:00', 'Ceremony', '<p>The Expo Innovation Awards and a look back at two days.</p>', NULL, 'speaker;expo-per-schmidt,moderator;expo-per-rossi', 'Dr. Anna Schmidt, Elena Rossi', 'Elena Rossi', 'expo-loc-aud', 'Auditorium', 'expo-trk-biz', 'Business Forum', NULL, 'Sample Expo 2027 - Closing Session and Awards, 2027-09-15 17:00-18:00, Auditorium', 'Ceremony', 0, 100, 0, 0, 1);
-- Staff Briefing: 2027-09-15 08:00-08:30 Backstage, no track, hidden (access = 0)
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, location, location_title, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('expo-ses-briefing', 'SES-BRIEFING', 'S', 'Staff Briefing', 'Staff Briefing', 'Backstage', 1820959200000, '2027-09-15', 1820988000000, '08:00', 1820959200000, '2027-09-15', 1820989800000, '08:30', 'Internal', '<p>Internal.</p>', NULL, 'expo-loc-back', 'Backstage', '*', NULL, 'Sample Expo 2027 - Staff Briefing, 2027-09-15 08:00-08:30, Backstage', 'Internal', 0, 100, 0, 0, 0);

-- DOCUMENT: documents; those in no documents column make the documents list
-- Exhibitor Handbook (pdf)
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, access) VALUES ('expo-doc-handbook', 'DOC-HANDBOOK', 'E', 'Exhibitor Handbook', 'Exhibitor Handbook', 'PDF', 'exhibitor-handbook.pdf', 'http://127.0.0.1:8085/assets/expo/documents/exhibitor-handbook.pdf', '<p>Rules, deadlines and services.</p>', 'pdf', 1, 1);
-- Venue Guide (pdf)
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, access) VALUES ('expo-doc-venue', 'DOC-VENUE', 'V', 'Venue Guide', 'Venue Guide', 'PDF', 'venue-guide.pdf', 'http://127.0.0.1:8085/assets/expo/documents/venue-guide.pdf', '<p>Halls, rooms, parking and public transport.</p>', 'pdf', 0, 1);
-- Exhibitor Catalogue (pdf), the large one: some 4 MB, 401 pages
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, access) VALUES ('expo-doc-catalogue', 'DOC-CATALOGUE', 'E', 'Exhibitor Catalogue', 'Exhibitor Catalogue', 'PDF', 'exhibitor-catalogue.pdf', 'http://127.0.0.1:8085/assets/expo/documents/exhibitor-catalogue.pdf', '<p>All exhibitors and their products, 400 pages.</p>', 'pdf', 0, 1);
-- Press Kit (pdf), behind a short link of the asset service that redirects to the file
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, access) VALUES ('expo-doc-presskit', 'DOC-PRESSKIT', 'P', 'Press Kit', 'Press Kit', 'PDF', 'press-kit.pdf', 'http://127.0.0.1:8085/go/expo/documents/press-kit.pdf', '<p>Facts, figures and contacts for the press.</p>', 'pdf', 0, 1);
-- Expo Podcast, Episode 1 (audio)
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, access) VALUES ('expo-doc-podcast', 'DOC-PODCAST', 'E', 'Expo Podcast, Episode 1', 'Expo Podcast, Episode 1', 'Audio', 'expo-podcast-1.mp3', 'http://127.0.0.1:8085/assets/expo/documents/expo-podcast-1.mp3', '<p>Elena Rossi talks to this year''s keynote speakers.</p>', 'audio', 0, 1);
-- Expo Trailer (video)
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, access) VALUES ('expo-doc-trailer', 'DOC-TRAILER', 'E', 'Expo Trailer', 'Expo Trailer', 'Video', 'expo-trailer.mp4', 'http://127.0.0.1:8085/assets/expo/documents/expo-trailer.mp4', '<p>Two minutes of Sample Expo.</p>', 'video', 0, 1);
-- Press Photos (image)
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, access) VALUES ('expo-doc-pressphotos', 'DOC-PRESSPHOTOS', 'P', 'Press Photos', 'Press Photos', 'Image', 'press-photos.jpg', 'http://127.0.0.1:8085/assets/expo/documents/press-photos.jpg', '<p>Photos for editorial use.</p>', 'image', 0, 1);
-- Opening Keynote Slides (pdf)
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, access) VALUES ('expo-doc-slides', 'DOC-SLIDES', 'O', 'Opening Keynote Slides', 'Opening Keynote Slides', 'PDF', 'plenary-slides.pdf', 'http://127.0.0.1:8085/assets/expo/documents/plenary-slides.pdf', NULL, 'pdf', 0, 1);
-- Acme Robotics Company Profile (pdf)
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, access) VALUES ('expo-doc-acmesheet', 'DOC-ACMESHEET', 'A', 'Acme Robotics Company Profile', 'Acme Robotics Company Profile', 'PDF', 'acme-profile.pdf', 'http://127.0.0.1:8085/assets/expo/documents/acme-profile.pdf', NULL, 'pdf', 0, 1);
-- RoboArm X2 Datasheet (pdf)
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, access) VALUES ('expo-doc-armsheet', 'DOC-ARMSHEET', 'R', 'RoboArm X2 Datasheet', 'RoboArm X2 Datasheet', 'PDF', 'roboarm-x2.pdf', 'http://127.0.0.1:8085/assets/expo/documents/roboarm-x2.pdf', NULL, 'pdf', 0, 1);
-- Internal Floor Plan (pdf), hidden (access = 0)
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, share, download, public, access) VALUES ('expo-doc-internal', 'DOC-INTERNAL', 'I', 'Internal Floor Plan', 'Internal Floor Plan', 'PDF', 'internal-floor-plan.pdf', 'http://127.0.0.1:8085/assets/expo/documents/internal-floor-plan.pdf', NULL, 'pdf', 0, 0, 0, 0, 0);

-- CONTACT_DETAIL: contact details, uuid = owner (exhibitor or person)
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email, linked_in, youtube, twitter) VALUES ('expo-bth-acme', 'Industriestrasse 12', '80331', 'Munich', 'Germany', 'https://acme-robotics.example.com', '+49 89 1234560;work,+49 171 2345678;mobile', 'info@acme-robotics.example.com;work,sales@acme-robotics.example.com;sales', 'https://www.linkedin.com/company/acme-robotics-example', 'https://www.youtube.com/@acmeroboticsexample', 'https://twitter.com/acmeroboticsex');
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email) VALUES ('expo-bth-north', '1 Harbour Road', 'E16 2QU', 'London', 'United Kingdom', 'https://northwind.example.com', '+44 20 7946 0000;work', 'expo@northwind.example.com;work');
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email, xing) VALUES ('expo-bth-lumen', '5 Rue de la Soie', '69001', 'Lyon', 'France', 'https://lumenlabs.example.com', '+33 4 72 00 00 00;work', 'hello@lumenlabs.example.com;work', 'https://www.xing.com/pages/lumenlabs-example');
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email, facebook, instagram) VALUES ('expo-bth-green', 'Sonnenweg 3', '04109', 'Leipzig', 'Germany', 'https://greenfield.example.com', '+49 341 555000;work', 'contact@greenfield.example.com;work', 'https://www.facebook.com/greenfieldexample', 'https://www.instagram.com/greenfieldexample');
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email) VALUES ('expo-bth-orbit', 'Unter den Linden 7', '10117', 'Berlin', 'Germany', 'https://orbit.example.com', NULL, 'pitch@orbit.example.com;work');
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email) VALUES ('expo-bth-pixel', 'Druckerweg 9', '50667', 'Cologne', 'Germany', 'https://pixelprint.example.com', '+49 221 987650;work', 'order@pixelprint.example.com;work');
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email, linked_in, twitter) VALUES ('expo-per-schmidt', NULL, NULL, 'Munich', 'Germany', 'https://acme-robotics.example.com/team/schmidt', '+49 89 1234561;work', 'anna.schmidt@acme-robotics.example.com;work', 'https://www.linkedin.com/in/anna-schmidt-example', 'https://twitter.com/annaschmidtex');
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email) VALUES ('expo-per-okafor', NULL, NULL, 'London', 'United Kingdom', NULL, NULL, 'ben.okafor@northwind.example.com;work');
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email) VALUES ('expo-per-martin', NULL, NULL, 'Lyon', 'France', 'https://lumenlabs.example.com/team/chloe', NULL, 'chloe.martin@lumenlabs.example.com;work');
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email) VALUES ('expo-per-rossi', NULL, NULL, 'Milan', 'Italy', NULL, NULL, 'elena.rossi@expomedia.example.com;work');
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email) VALUES ('expo-per-larsen', NULL, NULL, 'Munich', 'Germany', NULL, '+49 171 2345679;mobile', 'greta.larsen@acme-robotics.example.com;work');
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email) VALUES ('expo-per-weber', 'Messeplatz 1', '20357', 'Hamburg', 'Germany', 'https://expo.example.com', '+49 40 1234500;work', 'office@expo.example.com;work');

-- LISTS: flexible lists (meglink://lists/<uuid>)
-- meglink://lists/expo-lst-picks
INSERT INTO LISTS (uuid, title, entity_type, items, highlight_on_maps) VALUES ('expo-lst-picks', 'Editor''s Picks: Exhibitors', 'exhibitors', 'expo-bth-acme expo-bth-lumen expo-bth-green', 1);
-- meglink://lists/expo-lst-mustsee
INSERT INTO LISTS (uuid, title, entity_type, items) VALUES ('expo-lst-mustsee', 'Must-see Sessions', 'sessions', 'expo-ses-plenary1 expo-ses-assistants expo-ses-plenary2');
-- meglink://lists/expo-lst-day2 (meglink://lists/expo-lst-day2/upcoming: those still to come)
INSERT INTO LISTS (uuid, title, entity_type, items) VALUES ('expo-lst-day2', 'Day 2 Highlights', 'sessions', 'expo-ses-plenary2 expo-ses-startups expo-ses-closing');
-- meglink://lists/expo-lst-speakers
INSERT INTO LISTS (uuid, title, entity_type, items) VALUES ('expo-lst-speakers', 'Featured Speakers', 'people', 'expo-per-schmidt expo-per-martin expo-per-kowalski');
-- meglink://lists/expo-lst-docs
INSERT INTO LISTS (uuid, title, entity_type, items) VALUES ('expo-lst-docs', 'Downloads for Press', 'documents', 'expo-doc-pressphotos expo-doc-trailer expo-doc-podcast');
-- hidden (access = 0)
INSERT INTO LISTS (uuid, title, entity_type, items, access) VALUES ('expo-lst-hidden', 'Internal List', 'exhibitors', 'expo-bth-hidden', 0);
-- meglink://lists/expo-lst-more: the menu's More, the more-tab items without the news_feed item,
-- which only holds the link of the news (MORE_TAB rows have no other filter)
INSERT INTO LISTS (uuid, title, entity_type, items) VALUES ('expo-lst-more', 'More', 'pages', 'expo-mt-about expo-mt-travel expo-mt-web expo-mt-hotline expo-mt-feed expo-mt-service expo-mt-staff');

-- MORE_TAB: more-tab items (pages)
-- detail item with contact details
INSERT INTO MORE_TAB (uuid, event, title, type, value_full_url, description, icon, phone, email, website, item_order) VALUES ('expo-mt-about', '27b6905e-d6df-49ef-a028-de09a420bc45', 'About Sample Expo', 'detail', 'http://127.0.0.1:8085/assets/expo/images/about_header.png', '<p>Sample Expo brings 300 exhibitors and 20,000 visitors to Hamburg every September.</p>', 'information', '+49 40 1234500;work', 'office@expo.example.com;work', 'https://expo.example.com', 1);
-- detail item without contact details
INSERT INTO MORE_TAB (uuid, event, title, type, value_full_url, description, icon, item_order) VALUES ('expo-mt-travel', '27b6905e-d6df-49ef-a028-de09a420bc45', 'Travel and Hotels', 'detail', 'http://127.0.0.1:8085/assets/expo/images/travel_header.png', '<p>The Expo Centre is five minutes on foot from Messehallen station. Partner hotels offer a 15% discount with the code EXPO27.</p>', 'maps', 2);
-- link item
INSERT INTO MORE_TAB (uuid, event, title, type, link, icon, item_order) VALUES ('expo-mt-web', '27b6905e-d6df-49ef-a028-de09a420bc45', 'Expo Website', 'link', 'https://expo.example.com', 'imprint', 3);
-- phone item
INSERT INTO MORE_TAB (uuid, event, title, type, link, icon, phone, item_order) VALUES ('expo-mt-hotline', '27b6905e-d6df-49ef-a028-de09a420bc45', 'Visitor Hotline', 'phone', '+49 40 1234599', 'help', '+49 40 1234599;hotline', 4);
-- newsfeed item; its news rows carry its uuid and link
INSERT INTO MORE_TAB (uuid, event, title, type, link, icon, item_order) VALUES ('expo-mt-feed', '27b6905e-d6df-49ef-a028-de09a420bc45', 'Exhibitor News', 'newsfeed', 'http://127.0.0.1:8085/assets/expo/feeds/exhibitor-news.xml', 'eventnews', 5);
-- news feed item: its link is the feed of the news without more-tab uuid (NewsRSSUtils.getNewsFeedUrls)
INSERT INTO MORE_TAB (uuid, event, title, type, link, icon, item_order) VALUES ('expo-mt-news', '27b6905e-d6df-49ef-a028-de09a420bc45', 'news_feed', 'link', 'http://127.0.0.1:8085/assets/expo/feeds/news.xml', 'eventnews', 7);
-- link item to a page of the expo website (a mailto link and a meglink on it)
INSERT INTO MORE_TAB (uuid, event, title, type, link, icon, item_order) VALUES ('expo-mt-service', '27b6905e-d6df-49ef-a028-de09a420bc45', 'Visitor Service', 'link', 'http://127.0.0.1:8085/pages/expo/visitor-service.html', 'information', 8);
-- hidden (access = 0)
INSERT INTO MORE_TAB (uuid, event, title, type, description, item_order, access) VALUES ('expo-mt-staff', '27b6905e-d6df-49ef-a028-de09a420bc45', 'Staff Area', 'detail', '<p>Internal.</p>', 6, 0);

-- EVENT_NEWS: news; more_tab_uuid and more_tab_link tie an item to a newsfeed more-tab item
-- 2027-04-06 general news, read
INSERT INTO EVENT_NEWS (uuid, more_tab_uuid, more_tab_link, title, pub_date, description, summary, link, enclosure_url, image_url, read) VALUES ('expo-nws-reg', NULL, NULL, 'Registration is open', '1806998400000', 'Tickets for Sample Expo 2027 are on sale.', '<p>Tickets for Sample Expo 2027 are on sale. Early-bird prices apply until 30 June.</p>', 'https://expo.example.com/news/reg', NULL, NULL, 1);
-- 2027-06-01 general news
INSERT INTO EVENT_NEWS (uuid, more_tab_uuid, more_tab_link, title, pub_date, description, summary, link, enclosure_url, image_url, read) VALUES ('expo-nws-programme', NULL, NULL, 'Conference programme published', '1811833200000', 'Two days, two stages, 14 sessions.', '<p>The full conference programme is now in the app: two days, two stages and a hands-on workshop.</p>', 'https://expo.example.com/news/programme', NULL, 'http://127.0.0.1:8085/assets/expo/images/news_programme.png', 0);
-- 2027-08-16 general news
INSERT INTO EVENT_NEWS (uuid, more_tab_uuid, more_tab_link, title, pub_date, description, summary, link, enclosure_url, image_url, read) VALUES ('expo-nws-nav', NULL, NULL, 'New: find your way with indoor navigation', '1818410400000', 'The app now guides you from the entrance to any booth.', '<p>Choose an exhibitor, tap Navigate and follow the steps across both floors.</p>', 'https://expo.example.com/news/nav', 'http://127.0.0.1:8085/assets/expo/documents/venue-guide.pdf', 'http://127.0.0.1:8085/assets/expo/images/news_navigation.png', 0);
-- 2027-08-23 newsfeed "Exhibitor News"
INSERT INTO EVENT_NEWS (uuid, more_tab_uuid, more_tab_link, title, pub_date, description, summary, link, enclosure_url, image_url, read) VALUES ('expo-nws-acme', 'expo-mt-feed', 'http://127.0.0.1:8085/assets/expo/feeds/exhibitor-news.xml', 'Acme Robotics shows RoboArm X2', '1819002600000', 'Premiere at booth A-101.', '<p>Acme Robotics presents the RoboArm X2 for the first time at booth A-101 in Hall A.</p>', 'https://expo.example.com/news/acme', NULL, NULL, 0);
-- 2027-08-30 newsfeed "Exhibitor News"
INSERT INTO EVENT_NEWS (uuid, more_tab_uuid, more_tab_link, title, pub_date, description, summary, link, enclosure_url, image_url, read) VALUES ('expo-nws-lumen', 'expo-mt-feed', 'http://127.0.0.1:8085/assets/expo/feeds/exhibitor-news.xml', 'Lumen Labs opens a demo point in Hall A', '1819627200000', 'Try the Lumen Assistant.', '<p>Besides its booth B-201, Lumen Labs runs a demo point at A-120.</p>', 'https://expo.example.com/news/lumen', NULL, NULL, 0);

-- EVENT_NEWS_ENCLOSURES: attachments of news
INSERT INTO EVENT_NEWS_ENCLOSURES (uuid, event_news_uuid, file_url, file_type, file_size) VALUES ('expo-enc-nav1', 'expo-nws-nav', 'http://127.0.0.1:8085/assets/expo/documents/venue-guide.pdf', 'application/pdf', 482133);
INSERT INTO EVENT_NEWS_ENCLOSURES (uuid, event_news_uuid, file_url, file_type, file_size) VALUES ('expo-enc-nav2', 'expo-nws-nav', 'http://127.0.0.1:8085/assets/expo/images/news_navigation.png', 'image/png', 35120);
INSERT INTO EVENT_NEWS_ENCLOSURES (uuid, event_news_uuid, file_url, file_type, file_size) VALUES ('expo-enc-prog1', 'expo-nws-programme', 'http://127.0.0.1:8085/assets/expo/documents/plenary-slides.pdf', 'application/pdf', 1250400);

-- NODE: navigation graph nodes (x_normalized, y_normalized on the floor location_uuid); an
-- entrance's label is "de|en|fr"
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-nod-main', 'Haupteingang|Main entrance|Entrée principale', 'entrance', 'expo-loc-gf', NULL, 0.5, 0.95, 500.0, 712.5);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-nod-east', 'Osteingang|East entrance|Entrée est', 'entrance', 'expo-loc-gf', NULL, 0.98, 0.8, 980.0, 600.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-nod-gfc1', 'Corridor ground floor 1', 'default', 'expo-loc-gf', NULL, 0.15, 0.8, 150.0, 600.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-nod-gfc2', 'Corridor ground floor 2', 'default', 'expo-loc-gf', NULL, 0.33, 0.8, 330.0, 600.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-nod-gfc3', 'Corridor ground floor 3', 'default', 'expo-loc-gf', NULL, 0.51, 0.8, 510.0, 600.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-nod-gfc4', 'Corridor ground floor 4', 'default', 'expo-loc-gf', NULL, 0.8, 0.8, 800.0, 600.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-nod-gfstairs', 'Stairs ground floor', 'stair', 'expo-loc-gf', NULL, 0.62, 0.88, 620.0, 660.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-nod-1fc1', 'Corridor first floor 1', 'default', 'expo-loc-1f', NULL, 0.15, 0.8, 150.0, 600.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-nod-1fc2', 'Corridor first floor 2', 'default', 'expo-loc-1f', NULL, 0.33, 0.8, 330.0, 600.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-nod-1fc3', 'Corridor first floor 3', 'default', 'expo-loc-1f', NULL, 0.51, 0.8, 510.0, 600.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-nod-1fc4', 'Corridor first floor 4', 'default', 'expo-loc-1f', NULL, 0.8, 0.8, 800.0, 600.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-nod-1fstairs', 'Stairs first floor', 'stair', 'expo-loc-1f', NULL, 0.62, 0.88, 620.0, 660.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-bl-a101', 'A-101 Acme Robotics', 'default', 'expo-loc-gf', 'expo-ann-a101', 0.15, 0.3, 150.0, 225.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-bl-a105', 'A-105 Northwind Freight', 'default', 'expo-loc-gf', 'expo-ann-a105', 0.33, 0.3, 330.0, 225.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-bl-a110', 'A-110 Orbit Ventures', 'default', 'expo-loc-gf', 'expo-ann-a110', 0.51, 0.3, 510.0, 225.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-bl-a120', 'A-120 Lumen Labs', 'default', 'expo-loc-gf', 'expo-ann-a120', 0.15, 0.62, 150.0, 465.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-bl-b201', 'B-201 Lumen Labs', 'default', 'expo-loc-1f', 'expo-ann-b201', 0.15, 0.3, 150.0, 225.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-bl-b210', 'B-210 Greenfield Energy', 'default', 'expo-loc-1f', 'expo-ann-b210', 0.33, 0.3, 330.0, 225.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-bl-c301', 'C-301 Pixel & Print', 'default', 'expo-loc-1f', 'expo-ann-c301', 0.51, 0.3, 510.0, 225.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-nod-aud', 'Auditorium', 'default', 'expo-loc-gf', 'expo-ann-aud', 0.81, 0.62, 810.0, 465.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-nod-r11', 'Room 1.1', 'default', 'expo-loc-1f', 'expo-ann-r11', 0.73, 0.44, 730.0, 330.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('expo-nod-r12', 'Room 1.2', 'default', 'expo-loc-1f', 'expo-ann-r12', 0.89, 0.44, 890.0, 330.0);

-- EDGE: navigation graph edges, both ways; distance in map pixels (stairs between floors: 40);
-- no edge reaches booth C-301 (Pixel & Print): no route leads there
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-01', 'expo-nod-main', 'expo-nod-gfc3', 112.9);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-02', 'expo-nod-gfc1', 'expo-nod-gfc2', 180.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-03', 'expo-nod-gfc2', 'expo-nod-gfc3', 180.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-04', 'expo-nod-gfc3', 'expo-nod-gfc4', 290.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-05', 'expo-nod-gfc4', 'expo-nod-east', 180.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-06', 'expo-nod-gfc3', 'expo-nod-gfstairs', 125.3);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-07', 'expo-nod-gfstairs', 'expo-nod-gfc4', 189.7);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-08', 'expo-bl-a101', 'expo-nod-gfc1', 375.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-09', 'expo-bl-a120', 'expo-nod-gfc1', 135.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-10', 'expo-bl-a105', 'expo-nod-gfc2', 375.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-11', 'expo-bl-a110', 'expo-nod-gfc3', 375.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-12', 'expo-nod-aud', 'expo-nod-gfc4', 135.4);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-13', 'expo-nod-1fc1', 'expo-nod-1fc2', 180.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-14', 'expo-nod-1fc2', 'expo-nod-1fc3', 180.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-15', 'expo-nod-1fc3', 'expo-nod-1fc4', 290.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-16', 'expo-nod-1fc3', 'expo-nod-1fstairs', 125.3);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-17', 'expo-nod-1fstairs', 'expo-nod-1fc4', 189.7);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-18', 'expo-bl-b201', 'expo-nod-1fc1', 375.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-19', 'expo-bl-b210', 'expo-nod-1fc2', 375.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-21', 'expo-nod-r11', 'expo-nod-1fc4', 278.9);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-22', 'expo-nod-r12', 'expo-nod-1fc4', 284.6);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('expo-edg-23', 'expo-nod-gfstairs', 'expo-nod-1fstairs', 40.0);

-- SHORTEST_PATH: no rows: the app stores the routes it computes here

COMMIT;
