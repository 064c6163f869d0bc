-- Content database of the sample event "summit" (Sample Summit 2027): the android_data package's
-- database.sqlite. build.sh (build_databases) turns this file into that file with sqlite3.
--
-- Table names are the names DatabaseEntityHelper.getTableName gives (EntityColumns.Entities) and
-- the columns are those of database/generated/EntityColumns, all read through
-- provider.MultiEventContentProvider. BRAND also has row_top and row_bottom, which the search
-- (OmniSearchUtils) and the brand list read. Conventions the app's queries rely on:
-- - times are epoch milliseconds; start_day_epoch is the start of the session's day in the
--   event's time zone (EVENT.time_zone); pub_date is epoch milliseconds as text;
-- - lists of uuids (documents, brands, productcategories, booths, products, LISTS.items,
--   BOOTH.location) are separated by spaces; SESSION.moderator is "category;person uuid,...";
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
-- Sample Summit 2027, 3-4 November 2027, Berlin, Europe/Berlin
INSERT INTO EVENT (uuid, name, short_name, start_time_epoch, end_time_epoch, time_zone, language, language_secondary, imprint) VALUES ('5e2bc404-b98a-45dc-8417-59b439b20cc3', 'Sample Summit 2027', 'Summit 2027', 1825228800000, 1825345800000, 'Europe/Berlin', 'en', 'de', 'Sample Summit e.V., Kongressplatz 2, 10117 Berlin. Board: Jonas Example.');

-- TRACK: tracks of sessions and exhibitors
-- Keynotes (colour #8E24AA)
INSERT INTO TRACK (uuid, event, title, short_title, track_order, color) VALUES ('smt-trk-key', '5e2bc404-b98a-45dc-8417-59b439b20cc3', 'Keynotes', 'Keynote', 1, -7461718);
-- Workshops (colour #00897B)
INSERT INTO TRACK (uuid, event, title, short_title, track_order, color) VALUES ('smt-trk-work', '5e2bc404-b98a-45dc-8417-59b439b20cc3', 'Workshops', 'Workshop', 2, -16742021);

-- LOCATION: floors (display_as_map = 1, mapfloor = floor index), halls and rooms
-- Floor 0 map: Conference level (image placeholder as blob)
INSERT INTO LOCATION (uuid, first_letter, upper, upper_short, lower, lower_short, row_top, row_bottom, detail_title, floor_label, map_width, map_height, bounding_box, map_original_full_url, map_url_full_url, meg_bb10_image_full_url, meg_table_image_full_url, meg_bb10_image_full_url_binary, floor, mapfloor, display_as_map) VALUES ('smt-loc-main', 'C', 'Berlin Congress Centre', 'BCC', 'Conference level', 'C', 'Conference level', 'Berlin Congress Centre', 'Conference level', 'Conference level', 1000, 750, '{"x":0,"y":0,"w":1000,"h":750}', 'http://127.0.0.1:8085/assets/summit/maps/main.pdf', 'http://127.0.0.1:8085/assets/summit/maps/main.pdf', 'http://127.0.0.1:8085/assets/summit/maps/main.png', 'http://127.0.0.1:8085/assets/summit/maps/main_thumb.png', X'89504E470D0A1A0A0000000D49484452000000640000004B0802000000097AB5E0000000814944415478DAEDD0310D00000803B0F9174A389180051EBE2655D0F4144751204B962C59B2642990254B962C59B214C892254B962C590A64C992254B962C05B264C992254B960259B264C992254B812C59B264C992A540962C59B264C952204B962C59B2642990254B962C59B214C892254B962C590A64C992254B962C05B25E2CFADA5B194F9E266F0000000049454E44AE426082', 0, 0, 1);
-- Ballroom on Conference level
INSERT INTO LOCATION (uuid, first_letter, upper, upper_short, lower, lower_short, row_top, row_middle, row_bottom, detail_title, floor_label, parent_uuid, annotation, floor, mapfloor, display_as_map, access) VALUES ('smt-loc-ballroom', 'B', 'Berlin Congress Centre', 'BCC', 'Ballroom', 'BR', 'Ballroom', 'Conference room', 'Conference level', 'Ballroom', 'Conference level', 'smt-loc-main', 'smt-ann-ballroom', 0, 0, 0, 1);
-- Salon 1 on Conference level
INSERT INTO LOCATION (uuid, first_letter, upper, upper_short, lower, lower_short, row_top, row_middle, row_bottom, detail_title, floor_label, parent_uuid, annotation, floor, mapfloor, display_as_map, access) VALUES ('smt-loc-salon', 'S', 'Berlin Congress Centre', 'BCC', 'Salon 1', 'S1', 'Salon 1', 'Conference room', 'Conference level', 'Salon 1', 'Conference level', 'smt-loc-main', 'smt-ann-salon', 0, 0, 0, 1);
-- Foyer on Conference level
INSERT INTO LOCATION (uuid, first_letter, upper, upper_short, lower, lower_short, row_top, row_middle, row_bottom, detail_title, floor_label, parent_uuid, floor, mapfloor, display_as_map, access) VALUES ('smt-loc-foyer', 'F', 'Berlin Congress Centre', 'BCC', 'Foyer', 'F', 'Foyer', 'Sponsor area', 'Conference level', 'Foyer', 'Conference level', 'smt-loc-main', 0, 0, 0, 1);

-- ANNOTATION: areas on a floor map (map_location = floor); location = hall or room
INSERT INTO ANNOTATION (uuid, label, map_location, location, meglink, centroid, centroid_normalized, svg_path, svg_path_normalized, bounding_box, bounding_box_normalized, clickable) VALUES ('smt-ann-t1', 'T1', 'smt-loc-main', 'smt-loc-foyer', 'meglink://booths/smt-bth-bitwise', '{"x":140,"y":510}', '{"x":0.14,"y":0.68}', 'M 80 465 L 200 465 L 200 555 L 80 555 Z', 'M 0.08 0.62 L 0.2 0.62 L 0.2 0.74 L 0.08 0.74 Z', '{"x":80,"y":465,"w":120,"h":90}', '{"x":0.08,"y":0.62,"w":0.12,"h":0.12}', 1);
INSERT INTO ANNOTATION (uuid, label, map_location, location, meglink, centroid, centroid_normalized, svg_path, svg_path_normalized, bounding_box, bounding_box_normalized, clickable) VALUES ('smt-ann-t2', 'T2', 'smt-loc-main', 'smt-loc-foyer', 'meglink://booths/smt-bth-nord', '{"x":300,"y":510}', '{"x":0.3,"y":0.68}', 'M 240 465 L 360 465 L 360 555 L 240 555 Z', 'M 0.24 0.62 L 0.36 0.62 L 0.36 0.74 L 0.24 0.74 Z', '{"x":240,"y":465,"w":120,"h":90}', '{"x":0.24,"y":0.62,"w":0.12,"h":0.12}', 1);
INSERT INTO ANNOTATION (uuid, label, map_location, location, meglink, centroid, centroid_normalized, svg_path, svg_path_normalized, bounding_box, bounding_box_normalized, clickable) VALUES ('smt-ann-t3', 'T3', 'smt-loc-main', 'smt-loc-foyer', 'meglink://booths/smt-bth-quanta', '{"x":460,"y":510}', '{"x":0.46,"y":0.68}', 'M 400 465 L 520 465 L 520 555 L 400 555 Z', 'M 0.4 0.62 L 0.52 0.62 L 0.52 0.74 L 0.4 0.74 Z', '{"x":400,"y":465,"w":120,"h":90}', '{"x":0.4,"y":0.62,"w":0.12,"h":0.12}', 1);
INSERT INTO ANNOTATION (uuid, label, map_location, location, meglink, centroid, centroid_normalized, svg_path, svg_path_normalized, bounding_box, bounding_box_normalized, clickable) VALUES ('smt-ann-ballroom', 'Ballroom', 'smt-loc-main', 'smt-loc-ballroom', 'meglink://locations/smt-loc-ballroom', '{"x":300,"y":210}', '{"x":0.3,"y":0.28}', 'M 50 60 L 550 60 L 550 360 L 50 360 Z', 'M 0.05 0.08 L 0.55 0.08 L 0.55 0.48 L 0.05 0.48 Z', '{"x":50,"y":60,"w":500,"h":300}', '{"x":0.05,"y":0.08,"w":0.5,"h":0.4}', 1);
INSERT INTO ANNOTATION (uuid, label, map_location, location, meglink, centroid, centroid_normalized, svg_path, svg_path_normalized, bounding_box, bounding_box_normalized, clickable) VALUES ('smt-ann-salon', 'Salon 1', 'smt-loc-main', 'smt-loc-salon', 'meglink://locations/smt-loc-salon', '{"x":770,"y":210}', '{"x":0.77,"y":0.28}', 'M 620 60 L 920 60 L 920 360 L 620 360 Z', 'M 0.62 0.08 L 0.92 0.08 L 0.92 0.48 L 0.62 0.48 Z', '{"x":620,"y":60,"w":300,"h":300}', '{"x":0.62,"y":0.08,"w":0.3,"h":0.4}', 1);

-- MAP_ANNOTATION: booth areas with raw map coordinates
INSERT INTO MAP_ANNOTATION (contentuuid, boothuuid, locationuuid, title, rawx, rawy, rawwidth, rawheight, map_uuid) VALUES ('smt-ann-t1', 'smt-bth-bitwise', 'smt-loc-foyer', 'Bitwise Systems', 80.0, 465.0, 120.0, 90.0, 'smt-loc-main');
INSERT INTO MAP_ANNOTATION (contentuuid, boothuuid, locationuuid, title, rawx, rawy, rawwidth, rawheight, map_uuid) VALUES ('smt-ann-t2', 'smt-bth-nord', 'smt-loc-foyer', 'Nordlicht Software', 240.0, 465.0, 120.0, 90.0, 'smt-loc-main');
INSERT INTO MAP_ANNOTATION (contentuuid, boothuuid, locationuuid, title, rawx, rawy, rawwidth, rawheight, map_uuid) VALUES ('smt-ann-t3', 'smt-bth-quanta', 'smt-loc-foyer', 'Quanta Cloud', 400.0, 465.0, 120.0, 90.0, 'smt-loc-main');

-- BOOTH: exhibitors
-- Bitwise Systems: Foyer, Booth T1, top sponsor, recommended
INSERT INTO BOOTH (uuid, external_id, first_letter, title, row_top, row_bottom, description, type, contact_person, people_titles, location, location_title, track_uuid, track_title, documents, booth_number, top_sponsor, brands, productcategories, first_product_category, sharing_content, meg_table_image_full_url, meg_basic_detail_image_full_url, meg_detail_image_full_url, portrait_image_full_url, portrait_summary, portrait_text, recommended, recommendation_priority, access) VALUES ('smt-bth-bitwise', 'EXH-BITWISE', 'B', 'Bitwise Systems', 'Bitwise Systems', 'Foyer, Booth T1', '<p>Continuous integration for large monorepos.</p>', 'Gold sponsor', 'smt-per-vogel', 'Lena Vogel', 'smt-loc-foyer', 'Foyer', 'smt-trk-key', 'Keynotes', 'smt-doc-bitwiseprofile', 'T1', 1, 'smt-brd-bitci', 'smt-cat-dev smt-cat-cloud', 'Developer Tools', 'Bitwise Systems at Sample Summit 2027 - Foyer, Booth T1', 'http://127.0.0.1:8085/assets/summit/images/logo_bitwise.png', 'http://127.0.0.1:8085/assets/summit/images/logo_bitwise.png', 'http://127.0.0.1:8085/assets/summit/images/logo_bitwise.png', 'http://127.0.0.1:8085/assets/summit/images/portrait_bitwise.png', 'Ship every day.', '<p>Bitwise Systems was founded in Hamburg in 2015.</p>', 1, 5, 1);
-- Nordlicht Software: Foyer, Booth T2
INSERT INTO BOOTH (uuid, external_id, first_letter, title, row_top, row_bottom, description, type, location, location_title, track_uuid, track_title, booth_number, top_sponsor, brands, productcategories, first_product_category, sharing_content, meg_table_image_full_url, meg_basic_detail_image_full_url, meg_detail_image_full_url, recommended, recommendation_priority, access) VALUES ('smt-bth-nord', 'EXH-NORD', 'N', 'Nordlicht Software', 'Nordlicht Software', 'Foyer, Booth T2', '<p>Identity and consent management.</p>', 'Sponsor', 'smt-loc-foyer', 'Foyer', 'smt-trk-work', 'Workshops', 'T2', 0, 'smt-brd-nordid', 'smt-cat-sec', 'Security', 'Nordlicht Software at Sample Summit 2027 - Foyer, Booth T2', 'http://127.0.0.1:8085/assets/summit/images/logo_nord.png', 'http://127.0.0.1:8085/assets/summit/images/logo_nord.png', 'http://127.0.0.1:8085/assets/summit/images/logo_nord.png', 0, 0, 1);
-- Quanta Cloud: Foyer, Booth T3
INSERT INTO BOOTH (uuid, external_id, first_letter, title, row_top, row_bottom, description, type, location, location_title, track_uuid, track_title, booth_number, top_sponsor, brands, productcategories, first_product_category, sharing_content, recommended, recommendation_priority, access) VALUES ('smt-bth-quanta', 'EXH-QUANTA', 'Q', 'Quanta Cloud', 'Quanta Cloud', 'Foyer, Booth T3', '<p>Managed databases in European data centres.</p>', 'Sponsor', 'smt-loc-foyer', 'Foyer', 'smt-trk-work', 'Workshops', 'T3', 0, 'smt-brd-quantadb', 'smt-cat-cloud', 'Cloud Services', 'Quanta Cloud at Sample Summit 2027 - Foyer, Booth T3', 0, 0, 1);
-- Ghost Sponsor: Foyer, Booth T9, hidden (access = 0)
INSERT INTO BOOTH (uuid, external_id, first_letter, title, row_top, row_bottom, description, type, location, location_title, track_title, booth_number, top_sponsor, first_product_category, sharing_content, recommended, recommendation_priority, access) VALUES ('smt-bth-ghost', 'EXH-GHOST', 'G', 'Ghost Sponsor', 'Ghost Sponsor', 'Foyer, Booth T9', '<p>Not announced yet.</p>', 'Sponsor', 'smt-loc-foyer', 'Foyer', '*', 'T9', 0, '*', 'Ghost Sponsor at Sample Summit 2027 - Foyer, Booth T9', 0, 0, 0);

-- BOOTH_LOCATION: booths of the exhibitors: number, hall and map annotation
INSERT INTO BOOTH_LOCATION (uuid, booth_number, location, booth, annotation) VALUES ('smt-bl-t1', 'T1', 'smt-loc-foyer', 'smt-bth-bitwise', 'smt-ann-t1');
INSERT INTO BOOTH_LOCATION (uuid, booth_number, location, booth, annotation) VALUES ('smt-bl-t2', 'T2', 'smt-loc-foyer', 'smt-bth-nord', 'smt-ann-t2');
INSERT INTO BOOTH_LOCATION (uuid, booth_number, location, booth, annotation) VALUES ('smt-bl-t3', 'T3', 'smt-loc-foyer', 'smt-bth-quanta', 'smt-ann-t3');

-- BRAND: brands of exhibitors
-- Brand of Bitwise Systems
INSERT INTO BRAND (uuid, first_letter, name, title, exhibitor_uuid, exhibitor, location, location_title, row_top, row_bottom) VALUES ('smt-brd-bitci', 'B', 'Bitwise CI', 'Bitwise CI', 'smt-bth-bitwise', 'Bitwise Systems', 'smt-loc-foyer', 'Foyer', 'Bitwise CI', 'Bitwise Systems');
-- Brand of Nordlicht Software
INSERT INTO BRAND (uuid, first_letter, name, title, exhibitor_uuid, exhibitor, location, location_title, row_top, row_bottom) VALUES ('smt-brd-nordid', 'N', 'Nordlicht ID', 'Nordlicht ID', 'smt-bth-nord', 'Nordlicht Software', 'smt-loc-foyer', 'Foyer', 'Nordlicht ID', 'Nordlicht Software');
-- Brand of Quanta Cloud
INSERT INTO BRAND (uuid, first_letter, name, title, exhibitor_uuid, exhibitor, location, location_title, row_top, row_bottom) VALUES ('smt-brd-quantadb', 'Q', 'QuantaDB', 'QuantaDB', 'smt-bth-quanta', 'Quanta Cloud', 'smt-loc-foyer', 'Foyer', 'QuantaDB', 'Quanta Cloud');

-- PRODUCT_CATEGORY: product categories (parent_uuid for sub-categories) with their exhibitors and products
-- Developer Tools
INSERT INTO PRODUCT_CATEGORY (uuid, event, first_letter, title, row_top, row_bottom, booths, products) VALUES ('smt-cat-dev', '5e2bc404-b98a-45dc-8417-59b439b20cc3', 'D', 'Developer Tools', 'Developer Tools', 'Bitwise Systems', 'smt-bth-bitwise', 'smt-prd-ci smt-prd-runner');
-- Cloud Services
INSERT INTO PRODUCT_CATEGORY (uuid, event, first_letter, title, row_top, row_bottom, booths, products) VALUES ('smt-cat-cloud', '5e2bc404-b98a-45dc-8417-59b439b20cc3', 'C', 'Cloud Services', 'Cloud Services', 'Bitwise Systems, Quanta Cloud', 'smt-bth-bitwise smt-bth-quanta', 'smt-prd-runner smt-prd-db');
-- Security
INSERT INTO PRODUCT_CATEGORY (uuid, event, first_letter, title, row_top, row_bottom, booths, products) VALUES ('smt-cat-sec', '5e2bc404-b98a-45dc-8417-59b439b20cc3', 'S', 'Security', 'Security', 'Nordlicht Software', 'smt-bth-nord', 'smt-prd-consent');

-- PRODUCT: products
-- Product of Bitwise Systems, premium
INSERT INTO PRODUCT (uuid, event, first_letter, title, title_secondary, row_top, row_bottom, description, location, location_title, booth, exhibitor_uuid, exhibitor, productcategories, sharing_content, meg_table_image_full_url, external_id, premium) VALUES ('smt-prd-ci', '5e2bc404-b98a-45dc-8417-59b439b20cc3', 'B', 'Bitwise CI', 'Bitwise CI', 'Bitwise CI', 'Bitwise Systems', '<p>Build pipelines that cache everything.</p>', 'smt-loc-foyer', 'Foyer', 'smt-bth-bitwise', 'smt-bth-bitwise', 'Bitwise Systems', 'smt-cat-dev', 'Bitwise CI by Bitwise Systems at Sample Summit 2027', 'http://127.0.0.1:8085/assets/summit/images/product_ci.png', 'PRD-CI', 1);
-- Product of Bitwise Systems
INSERT INTO PRODUCT (uuid, event, first_letter, title, title_secondary, row_top, row_bottom, description, location, location_title, booth, exhibitor_uuid, exhibitor, productcategories, sharing_content, meg_table_image_full_url, external_id, premium) VALUES ('smt-prd-runner', '5e2bc404-b98a-45dc-8417-59b439b20cc3', 'B', 'Bitwise Runner', 'Bitwise Runner', 'Bitwise Runner', 'Bitwise Systems', '<p>Hosted build machines.</p>', 'smt-loc-foyer', 'Foyer', 'smt-bth-bitwise', 'smt-bth-bitwise', 'Bitwise Systems', 'smt-cat-dev smt-cat-cloud', 'Bitwise Runner by Bitwise Systems at Sample Summit 2027', NULL, 'PRD-RUNNER', 0);
-- Product of Nordlicht Software
INSERT INTO PRODUCT (uuid, event, first_letter, title, title_secondary, row_top, row_bottom, description, location, location_title, booth, exhibitor_uuid, exhibitor, productcategories, sharing_content, meg_table_image_full_url, external_id, premium) VALUES ('smt-prd-consent', '5e2bc404-b98a-45dc-8417-59b439b20cc3', 'C', 'Consent Manager', 'Consent Manager', 'Consent Manager', 'Nordlicht Software', '<p>Cookie and consent banners that pass audits.</p>', 'smt-loc-foyer', 'Foyer', 'smt-bth-nord', 'smt-bth-nord', 'Nordlicht Software', 'smt-cat-sec', 'Consent Manager by Nordlicht Software at Sample Summit 2027', NULL, 'PRD-CONSENT', 0);
-- Product of Quanta Cloud
INSERT INTO PRODUCT (uuid, event, first_letter, title, title_secondary, row_top, row_bottom, description, location, location_title, booth, exhibitor_uuid, exhibitor, productcategories, sharing_content, meg_table_image_full_url, external_id, premium) VALUES ('smt-prd-db', '5e2bc404-b98a-45dc-8417-59b439b20cc3', 'Q', 'QuantaDB Managed Postgres', 'QuantaDB Managed Postgres', 'QuantaDB Managed Postgres', 'Quanta Cloud', '<p>Postgres with point-in-time recovery.</p>', 'smt-loc-foyer', 'Foyer', 'smt-bth-quanta', 'smt-bth-quanta', 'Quanta Cloud', 'smt-cat-cloud', 'QuantaDB Managed Postgres by Quanta Cloud at Sample Summit 2027', NULL, 'PRD-DB', 0);

-- PERSON: speakers (ismoderator = 1), exhibitor staff and organisers
-- Speaker Linh Nguyen
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, exhibitor_uuid, exhibitor, meg_table_image_full_url, meg_basic_detail_image_full_url, ismoderator, access) VALUES ('smt-per-nguyen', 'N', 'Linh Nguyen', 'Linh Nguyen', 'Linh', 'Nguyen', 'CTO', 'Bitwise Systems', 1, 'Linh Nguyen', 'CTO, Bitwise Systems', '<p>Linh Nguyen builds developer platforms used by 2,000 teams.</p>', 'smt-per-nguyen', 'Vietnam', 'smt-bth-bitwise', 'Bitwise Systems', 'http://127.0.0.1:8085/assets/summit/images/speaker_nguyen.png', 'http://127.0.0.1:8085/assets/summit/images/speaker_nguyen.png', 1, 1);
-- Speaker Jonas Berg
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, exhibitor_uuid, exhibitor, ismoderator, access) VALUES ('smt-per-berg', 'B', 'Jonas Berg', 'Jonas Berg', 'Jonas', 'Berg', 'Data Protection Officer', 'Nordlicht Software', 0, 'Jonas Berg', 'Data Protection Officer, Nordlicht Software', '<p>Jonas Berg advises software companies on privacy law.</p>', 'smt-per-berg', 'Germany', 'smt-bth-nord', 'Nordlicht Software', 1, 1);
-- Speaker Marta Silva
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, exhibitor_uuid, exhibitor, meg_table_image_full_url, meg_basic_detail_image_full_url, ismoderator, access) VALUES ('smt-per-silva', 'S', 'Marta Silva', 'Marta Silva', 'Marta', 'Silva', 'Principal Engineer', 'Quanta Cloud', 0, 'Marta Silva', 'Principal Engineer, Quanta Cloud', '<p>Marta Silva designs public APIs.</p>', 'smt-per-silva', 'Portugal', 'smt-bth-quanta', 'Quanta Cloud', 'http://127.0.0.1:8085/assets/summit/images/speaker_silva.png', 'http://127.0.0.1:8085/assets/summit/images/speaker_silva.png', 1, 1);
-- Speaker Kwame Osei
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, ismoderator, access) VALUES ('smt-per-osei', 'O', 'Kwame Osei', 'Kwame Osei', 'Kwame', 'Osei', 'Moderator', 'Summit Radio', 0, 'Kwame Osei', 'Moderator, Summit Radio', '<p>Host of the Summit Radio show.</p>', 'smt-per-osei', 'Ghana', 1, 1);
-- Speaker Gina Ghost, hidden (access = 0)
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, ismoderator, access) VALUES ('smt-per-ghost', 'G', 'Gina Ghost', 'Gina Ghost', 'Gina', 'Ghost', 'To be announced', 'Summit Radio', 0, 'Gina Ghost', 'To be announced, Summit Radio', NULL, 'smt-per-ghost', 'Germany', 1, 0);
-- Exhibitor staff / organiser Lena Vogel
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, exhibitor_uuid, exhibitor, ismoderator, access) VALUES ('smt-per-vogel', 'V', 'Lena Vogel', 'Lena Vogel', 'Lena', 'Vogel', 'Partner Manager', 'Bitwise Systems', 0, 'Lena Vogel', 'Partner Manager, Bitwise Systems', NULL, 'smt-per-vogel', 'Germany', 'smt-bth-bitwise', 'Bitwise Systems', 0, 1);

-- MODERATOR: people of each session, by category (speaker, moderator, organizer)
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('smt-ses-opening', 'smt-per-nguyen', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('smt-ses-opening', 'smt-per-osei', 'moderator', 2);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('smt-ses-privacy', 'smt-per-berg', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('smt-ses-apiws', 'smt-per-silva', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('smt-ses-lightning', 'smt-per-osei', 'moderator', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('smt-ses-lt1', 'smt-per-nguyen', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('smt-ses-lt2', 'smt-per-berg', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('smt-ses-oss', 'smt-per-silva', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('smt-ses-panel', 'smt-per-nguyen', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('smt-ses-panel', 'smt-per-berg', 'speaker', 2);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('smt-ses-panel', 'smt-per-osei', 'moderator', 3);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('smt-ses-closing', 'smt-per-osei', 'speaker', 1);

-- SESSION: sessions
-- Opening Keynote: Software that Lasts: 2027-11-03 10:00-11:00 Ballroom, Keynotes
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, sponsored_by, moderator, people_titles, moderator_titles, location, location_title, documents, track_uuid, track_title, exhibitor_uuid, exhibitor, recurring_session, rating_link, question_link, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('smt-ses-opening', 'SES-OPENING', 'O', 'Opening Keynote: Software that Lasts', 'Opening Keynote: Software that Lasts', 'Ballroom', 1825196400000, '2027-11-03', 1825232400000, '10:00', 1825196400000, '2027-11-03', 1825236000000, '11:00', 'Keynote', '<p>What keeps code bases healthy for twenty years.</p>', NULL, 'smt-bth-bitwise', 'speaker;smt-per-nguyen,moderator;smt-per-osei', 'Linh Nguyen, Kwame Osei', 'Kwame Osei', 'smt-loc-ballroom', 'Ballroom', 'smt-doc-plenarieslides', 'smt-trk-key', 'Keynotes', 'smt-bth-bitwise', 'Bitwise Systems', NULL, 'https://rating.example.com/summit/opening', 'https://questions.example.com/summit/opening', 'Sample Summit 2027 - Opening Keynote: Software that Lasts, 2027-11-03 10:00-11:00, Ballroom', 'Keynote', 0, 1, 1, 0, 1);
-- Data Privacy Basics for Developers: 2027-11-03 11:30-12:30 Ballroom, Keynotes
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('smt-ses-privacy', 'SES-PRIVACY', 'D', 'Data Privacy Basics for Developers', 'Data Privacy Basics for Developers', 'Ballroom', 1825196400000, '2027-11-03', 1825237800000, '11:30', 1825196400000, '2027-11-03', 1825241400000, '12:30', 'Talk', '<p>Consent, retention and logs: the three things to get right.</p>', NULL, 'speaker;smt-per-berg', 'Jonas Berg', 'smt-loc-ballroom', 'Ballroom', 'smt-trk-key', 'Keynotes', NULL, 'Sample Summit 2027 - Data Privacy Basics for Developers, 2027-11-03 11:30-12:30, Ballroom', 'Talk', 0, 100, 0, 0, 1);
-- Workshop: Designing Public APIs: 2027-11-03 11:30-13:00 Salon 1, Workshops
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, sponsored_by, moderator, people_titles, location, location_title, track_uuid, track_title, exhibitor_uuid, exhibitor, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('smt-ses-apiws', 'SES-APIWS', 'W', 'Workshop: Designing Public APIs', 'Workshop: Designing Public APIs', 'Salon 1', 1825196400000, '2027-11-03', 1825237800000, '11:30', 1825196400000, '2027-11-03', 1825243200000, '13:00', 'Workshop', '<p>Versioning, pagination and errors, with exercises.</p>', NULL, 'smt-bth-quanta', 'speaker;smt-per-silva', 'Marta Silva', 'smt-loc-salon', 'Salon 1', 'smt-trk-work', 'Workshops', 'smt-bth-quanta', 'Quanta Cloud', NULL, 'Sample Summit 2027 - Workshop: Designing Public APIs, 2027-11-03 11:30-13:00, Salon 1', 'Workshop', 0, 100, 0, 0, 1);
-- Lightning Talks: 2027-11-03 14:00-15:00 Ballroom, Keynotes
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, moderator_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('smt-ses-lightning', 'SES-LIGHTNING', 'L', 'Lightning Talks', 'Lightning Talks', 'Ballroom', 1825196400000, '2027-11-03', 1825246800000, '14:00', 1825196400000, '2027-11-03', 1825250400000, '15:00', 'Talks', '<p>Five-minute talks from the community.</p>', NULL, 'moderator;smt-per-osei', 'Kwame Osei', 'Kwame Osei', 'smt-loc-ballroom', 'Ballroom', 'smt-trk-key', 'Keynotes', NULL, 'Sample Summit 2027 - Lightning Talks, 2027-11-03 14:00-15:00, Ballroom', 'Talks', 0, 100, 0, 0, 1);
-- Lightning Talk: Flaky Tests: 2027-11-03 14:00-14:10 Ballroom, Keynotes, sub-session of Lightning Talks
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('smt-ses-lt1', 'SES-LT1', 'L', 'Lightning Talk: Flaky Tests', 'Lightning Talk: Flaky Tests', 'Ballroom', 1825196400000, '2027-11-03', 1825246800000, '14:00', 1825196400000, '2027-11-03', 1825247400000, '14:10', 'Talk', NULL, 'smt-ses-lightning', 'speaker;smt-per-nguyen', 'Linh Nguyen', 'smt-loc-ballroom', 'Ballroom', 'smt-trk-key', 'Keynotes', NULL, 'Sample Summit 2027 - Lightning Talk: Flaky Tests, 2027-11-03 14:00-14:10, Ballroom', 'Talk', 1, 100, 0, 0, 1);
-- Lightning Talk: Cookie Banners Done Right: 2027-11-03 14:10-14:20 Ballroom, Keynotes, sub-session of Lightning Talks
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('smt-ses-lt2', 'SES-LT2', 'L', 'Lightning Talk: Cookie Banners Done Right', 'Lightning Talk: Cookie Banners Done Right', 'Ballroom', 1825196400000, '2027-11-03', 1825247400000, '14:10', 1825196400000, '2027-11-03', 1825248000000, '14:20', 'Talk', NULL, 'smt-ses-lightning', 'speaker;smt-per-berg', 'Jonas Berg', 'smt-loc-ballroom', 'Ballroom', 'smt-trk-key', 'Keynotes', NULL, 'Sample Summit 2027 - Lightning Talk: Cookie Banners Done Right, 2027-11-03 14:10-14:20, Ballroom', 'Talk', 2, 100, 0, 0, 1);
-- Networking Breakfast: 2027-11-03 09:00-09:45 Foyer, Workshops, recurring "breakfast"
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('smt-ses-breakfast1', 'SES-BREAKFAST1', 'N', 'Networking Breakfast', 'Networking Breakfast', 'Foyer', 1825196400000, '2027-11-03', 1825228800000, '09:00', 1825196400000, '2027-11-03', 1825231500000, '09:45', 'Networking', '<p>Coffee and introductions at the sponsor tables.</p>', NULL, 'smt-loc-foyer', 'Foyer', 'smt-trk-work', 'Workshops', 'smt-rec-breakfast', 'Sample Summit 2027 - Networking Breakfast, 2027-11-03 09:00-09:45, Foyer', 'Networking', 0, 100, 0, 0, 1);
-- Networking Breakfast: 2027-11-04 09:00-09:45 Foyer, Workshops, recurring "breakfast"
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('smt-ses-breakfast2', 'SES-BREAKFAST2', 'N', 'Networking Breakfast', 'Networking Breakfast', 'Foyer', 1825282800000, '2027-11-04', 1825315200000, '09:00', 1825282800000, '2027-11-04', 1825317900000, '09:45', 'Networking', '<p>Coffee and introductions at the sponsor tables.</p>', NULL, 'smt-loc-foyer', 'Foyer', 'smt-trk-work', 'Workshops', 'smt-rec-breakfast', 'Sample Summit 2027 - Networking Breakfast, 2027-11-04 09:00-09:45, Foyer', 'Networking', 0, 100, 0, 0, 1);
-- Keynote: Open Source in Business: 2027-11-04 10:00-11:00 Ballroom, Keynotes
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('smt-ses-oss', 'SES-OSS', 'K', 'Keynote: Open Source in Business', 'Keynote: Open Source in Business', 'Ballroom', 1825282800000, '2027-11-04', 1825318800000, '10:00', 1825282800000, '2027-11-04', 1825322400000, '11:00', 'Keynote', '<p>Licences, foundations and funding.</p>', NULL, 'speaker;smt-per-silva', 'Marta Silva', 'smt-loc-ballroom', 'Ballroom', 'smt-trk-key', 'Keynotes', NULL, 'Sample Summit 2027 - Keynote: Open Source in Business, 2027-11-04 10:00-11:00, Ballroom', 'Keynote', 0, 2, 1, 0, 1);
-- Panel: Hiring Engineers in 2027: 2027-11-04 11:30-12:30 Salon 1, Workshops
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, moderator_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('smt-ses-panel', 'SES-PANEL', 'P', 'Panel: Hiring Engineers in 2027', 'Panel: Hiring Engineers in 2027', 'Salon 1', 1825282800000, '2027-11-04', 1825324200000, '11:30', 1825282800000, '2027-11-04', 1825327800000, '12:30', 'Panel', '<p>Remote, hybrid or on site?</p>', NULL, 'speaker;smt-per-nguyen,speaker;smt-per-berg,moderator;smt-per-osei', 'Linh Nguyen, Jonas Berg, Kwame Osei', 'Kwame Osei', 'smt-loc-salon', 'Salon 1', 'smt-trk-work', 'Workshops', NULL, 'Sample Summit 2027 - Panel: Hiring Engineers in 2027, 2027-11-04 11:30-12:30, Salon 1', 'Panel', 0, 100, 0, 0, 1);
-- Closing Remarks: 2027-11-04 17:00-17:30 Ballroom, Keynotes
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, track_uuid, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('smt-ses-closing', 'SES-CLOSING', 'C', 'Closing Remarks', 'Closing Remarks', 'Ballroom', 1825282800000, '2027-11-04', 1825344000000, '17:00', 1825282800000, '2027-11-04', 1825345800000, '17:30', 'Ceremony', NULL, NULL, 'speaker;smt-per-osei', 'Kwame Osei', 'smt-loc-ballroom', 'Ballroom', 'smt-trk-key', 'Keynotes', NULL, 'Sample Summit 2027 - Closing Remarks, 2027-11-04 17:00-17:30, Ballroom', 'Ceremony', 0, 100, 0, 0, 1);
-- Speaker Rehearsal: 2027-11-04 08:30-09:00 Salon 1, no track, hidden (access = 0)
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, location, location_title, track_title, recurring_session, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('smt-ses-secret', 'SES-SECRET', 'S', 'Speaker Rehearsal', 'Speaker Rehearsal', 'Salon 1', 1825282800000, '2027-11-04', 1825313400000, '08:30', 1825282800000, '2027-11-04', 1825315200000, '09:00', 'Internal', NULL, NULL, 'smt-loc-salon', 'Salon 1', '*', NULL, 'Sample Summit 2027 - Speaker Rehearsal, 2027-11-04 08:30-09:00, Salon 1', 'Internal', 0, 100, 0, 0, 0);

-- DOCUMENT: documents; those in no documents column make the documents list
-- Summit Agenda (pdf)
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, access) VALUES ('smt-doc-agenda', 'DOC-AGENDA', 'S', 'Summit Agenda', 'Summit Agenda', 'PDF', 'summit-agenda.pdf', 'http://127.0.0.1:8085/assets/summit/documents/summit-agenda.pdf', '<p>Both days at a glance.</p>', 'pdf', 1, 1);
-- Wi-Fi and Venue Information (pdf)
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, access) VALUES ('smt-doc-wifi', 'DOC-WIFI', 'W', 'Wi-Fi and Venue Information', 'Wi-Fi and Venue Information', 'PDF', 'venue-info.pdf', 'http://127.0.0.1:8085/assets/summit/documents/venue-info.pdf', '<p>Network name, password and room plan.</p>', 'pdf', 0, 1);
-- Summit Radio Recording (audio)
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, access) VALUES ('smt-doc-recording', 'DOC-RECORDING', 'S', 'Summit Radio Recording', 'Summit Radio Recording', 'Audio', 'summit-radio.mp3', 'http://127.0.0.1:8085/assets/summit/documents/summit-radio.mp3', NULL, 'audio', 0, 1);
-- Opening Keynote Slides (pdf)
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, access) VALUES ('smt-doc-plenarieslides', 'DOC-KEYNOTESLIDES', 'O', 'Opening Keynote Slides', 'Opening Keynote Slides', 'PDF', 'opening-plenary.pdf', 'http://127.0.0.1:8085/assets/summit/documents/opening-plenary.pdf', NULL, 'pdf', 0, 1);
-- Bitwise Systems Profile (pdf)
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, access) VALUES ('smt-doc-bitwiseprofile', 'DOC-BITWISEPROFILE', 'B', 'Bitwise Systems Profile', 'Bitwise Systems Profile', 'PDF', 'bitwise-profile.pdf', 'http://127.0.0.1:8085/assets/summit/documents/bitwise-profile.pdf', NULL, 'pdf', 0, 1);
-- Draft Programme (pdf), hidden (access = 0)
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, share, download, public, access) VALUES ('smt-doc-draft', 'DOC-DRAFT', 'D', 'Draft Programme', 'Draft Programme', 'PDF', 'draft-programme.pdf', 'http://127.0.0.1:8085/assets/summit/documents/draft-programme.pdf', NULL, 'pdf', 0, 0, 0, 0, 0);

-- CONTACT_DETAIL: contact details, uuid = owner (exhibitor or person)
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email, linked_in) VALUES ('smt-bth-bitwise', 'Speicherstadt 4', '20457', 'Hamburg', 'Germany', 'https://bitwise.example.com', '+49 40 5550100;work', 'hello@bitwise.example.com;work', 'https://www.linkedin.com/company/bitwise-example');
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email) VALUES ('smt-bth-nord', 'Hafenstrasse 8', '24103', 'Kiel', 'Germany', 'https://nordlicht.example.com', '+49 431 555200;work', 'info@nordlicht.example.com;work');
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email) VALUES ('smt-bth-quanta', 'Rua Augusta 10', '1100-053', 'Lisbon', 'Portugal', 'https://quanta.example.com', NULL, 'sales@quanta.example.com;work');
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email, twitter) VALUES ('smt-per-nguyen', NULL, NULL, 'Hamburg', 'Germany', NULL, NULL, 'linh.nguyen@bitwise.example.com;work', 'https://twitter.com/linhnguyenex');
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email) VALUES ('smt-per-vogel', NULL, NULL, 'Hamburg', 'Germany', NULL, '+49 170 5550101;mobile', 'lena.vogel@bitwise.example.com;work');

-- LISTS: flexible lists (meglink://lists/<uuid>)
-- meglink://lists/smt-lst-plenaries
INSERT INTO LISTS (uuid, title, entity_type, items) VALUES ('smt-lst-plenaries', 'All Keynotes', 'sessions', 'smt-ses-opening smt-ses-oss');
-- meglink://lists/smt-lst-sponsors
INSERT INTO LISTS (uuid, title, entity_type, items, highlight_on_maps) VALUES ('smt-lst-sponsors', 'Our Sponsors', 'exhibitors', 'smt-bth-bitwise smt-bth-nord smt-bth-quanta', 1);
-- meglink://lists/smt-lst-reading
INSERT INTO LISTS (uuid, title, entity_type, items) VALUES ('smt-lst-reading', 'Reading List', 'documents', 'smt-doc-agenda smt-doc-wifi smt-doc-recording');

-- MORE_TAB: more-tab items (pages)
-- detail item with contact details
INSERT INTO MORE_TAB (uuid, event, title, type, value_full_url, description, icon, email, website, item_order) VALUES ('smt-mt-about', '5e2bc404-b98a-45dc-8417-59b439b20cc3', 'About the Summit', 'detail', 'http://127.0.0.1:8085/assets/summit/images/about_header.png', '<p>Sample Summit is a two-day conference for software teams in Berlin.</p>', 'info', 'team@summit.example.com;work', 'https://summit.example.com', 1);
-- detail item
INSERT INTO MORE_TAB (uuid, event, title, type, value_full_url, description, icon, item_order) VALUES ('smt-mt-code', '5e2bc404-b98a-45dc-8417-59b439b20cc3', 'Code of Conduct', 'detail', 'http://127.0.0.1:8085/assets/summit/images/conduct_header.png', '<p>Be kind. Report problems to any staff member in a yellow shirt.</p>', 'info', 2);
-- link item
INSERT INTO MORE_TAB (uuid, event, title, type, link, icon, item_order) VALUES ('smt-mt-web', '5e2bc404-b98a-45dc-8417-59b439b20cc3', 'Summit Website', 'link', 'https://summit.example.com', 'web', 3);
-- news feed item: its link is the feed of the news without more-tab uuid (NewsRSSUtils.getNewsFeedUrls)
INSERT INTO MORE_TAB (uuid, event, title, type, link, icon, item_order) VALUES ('smt-mt-news', '5e2bc404-b98a-45dc-8417-59b439b20cc3', 'news_feed', 'link', 'http://127.0.0.1:8085/assets/summit/feeds/news.xml', 'eventnews', 4);

-- EVENT_NEWS: news; more_tab_uuid and more_tab_link tie an item to a newsfeed more-tab item
-- 2027-05-10 general news
INSERT INTO EVENT_NEWS (uuid, title, pub_date, description, summary, link, read) VALUES ('smt-nws-tickets', 'Tickets on sale', '1809936000000', 'Early-bird tickets until August.', '<p>Early-bird tickets are available until 31 August.</p>', 'https://summit.example.com/news/tickets', 0);
-- 2027-07-01 general news
INSERT INTO EVENT_NEWS (uuid, title, pub_date, description, summary, link, read) VALUES ('smt-nws-speakers', 'First speakers announced', '1814425200000', 'Linh Nguyen opens the Summit.', '<p>Linh Nguyen of Bitwise Systems gives the opening keynote.</p>', 'https://summit.example.com/news/speakers', 0);
-- 2027-10-20 general news
INSERT INTO EVENT_NEWS (uuid, title, pub_date, description, summary, link, read) VALUES ('smt-nws-workshop', 'API workshop: bring a laptop', '1824026400000', 'Salon 1, 3 November.', '<p>The API design workshop needs a laptop with a recent browser.</p>', 'https://summit.example.com/news/workshop', 0);

-- EVENT_NEWS_ENCLOSURES: attachments of news
INSERT INTO EVENT_NEWS_ENCLOSURES (uuid, event_news_uuid, file_url, file_type, file_size) VALUES ('smt-enc-agenda', 'smt-nws-speakers', 'http://127.0.0.1:8085/assets/summit/documents/summit-agenda.pdf', 'application/pdf', 210400);

-- NODE: navigation graph nodes (x_normalized, y_normalized on the floor location_uuid)
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('smt-nod-entrance', 'Main entrance', 'entrance', 'smt-loc-main', NULL, 0.5, 0.96, 500.0, 720.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('smt-nod-c1', 'Corridor 1', 'default', 'smt-loc-main', NULL, 0.14, 0.84, 140.0, 630.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('smt-nod-c2', 'Corridor 2', 'default', 'smt-loc-main', NULL, 0.3, 0.84, 300.0, 630.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('smt-nod-c3', 'Corridor 3', 'default', 'smt-loc-main', NULL, 0.46, 0.84, 460.0, 630.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('smt-nod-c4', 'Corridor 4', 'default', 'smt-loc-main', NULL, 0.77, 0.84, 770.0, 630.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('smt-bl-t1', 'T1 Bitwise Systems', 'default', 'smt-loc-main', 'smt-ann-t1', 0.14, 0.76, 140.0, 570.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('smt-bl-t2', 'T2 Nordlicht Software', 'default', 'smt-loc-main', 'smt-ann-t2', 0.3, 0.76, 300.0, 570.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('smt-bl-t3', 'T3 Quanta Cloud', 'default', 'smt-loc-main', 'smt-ann-t3', 0.46, 0.76, 460.0, 570.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('smt-nod-ballroom', 'Ballroom', 'default', 'smt-loc-main', 'smt-ann-ballroom', 0.3, 0.5, 300.0, 375.0);
INSERT INTO NODE (uuid, label, node_type, location_uuid, annotation_uuid, x_normalized, y_normalized, x, y) VALUES ('smt-nod-salon', 'Salon 1', 'default', 'smt-loc-main', 'smt-ann-salon', 0.77, 0.5, 770.0, 375.0);

-- EDGE: navigation graph edges, both ways; distance in map pixels (stairs between floors: 40)
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('smt-edg-01', 'smt-nod-entrance', 'smt-nod-c3', 98.5);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('smt-edg-02', 'smt-nod-c1', 'smt-nod-c2', 160.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('smt-edg-03', 'smt-nod-c2', 'smt-nod-c3', 160.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('smt-edg-04', 'smt-nod-c3', 'smt-nod-c4', 310.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('smt-edg-05', 'smt-bl-t1', 'smt-nod-c1', 60.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('smt-edg-06', 'smt-bl-t2', 'smt-nod-c2', 60.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('smt-edg-07', 'smt-bl-t3', 'smt-nod-c3', 60.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('smt-edg-08', 'smt-nod-ballroom', 'smt-nod-c2', 255.0);
INSERT INTO EDGE (uuid, node_a, node_b, distance) VALUES ('smt-edg-09', 'smt-nod-salon', 'smt-nod-c4', 255.0);

-- SHORTEST_PATH: no rows: the app stores the routes it computes here

COMMIT;
