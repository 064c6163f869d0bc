-- Content database of the sample event "forum" (Sample Forum 2027), which the content server lists
-- but the app does not bundle: the android_data package's database.sqlite, made from this file by
-- build.sh (build_databases) when the server stand-in builds its content. The tables are those of
-- the bundled events (see events/summit/android_data/database.sql for the conventions): times are
-- epoch milliseconds, start_day_epoch is the start of the session's day in Europe/Vienna, speakers
-- are PERSON rows with ismoderator = 1, access = 0 hides a row.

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
-- Sample Forum 2027, 8-9 December 2027, Vienna, Europe/Vienna
INSERT INTO EVENT (uuid, name, short_name, start_time_epoch, end_time_epoch, time_zone, language, language_secondary, imprint) VALUES ('9c1d7e52-3f4a-4b8e-a6d2-71f05c3be418', 'Sample Forum 2027', 'Forum 2027', 1828252800000, 1828368000000, 'Europe/Vienna', 'en', 'de', 'Sample Forum Verein, Ringstrasse 1, 1010 Wien. Board: Anna Example.');

-- TRACK: tracks of sessions
-- Plenary (colour #6A1B9A)
INSERT INTO TRACK (uuid, event, title, short_title, track_order, color) VALUES ('frm-trk-plenary', '9c1d7e52-3f4a-4b8e-a6d2-71f05c3be418', 'Plenary', 'Plenary', 1, -9823334);
-- Roundtables (colour #FF7043)
INSERT INTO TRACK (uuid, event, title, short_title, track_order, color) VALUES ('frm-trk-round', '9c1d7e52-3f4a-4b8e-a6d2-71f05c3be418', 'Roundtables', 'Roundtable', 2, -36797);

-- LOCATION: the rooms (no floor maps)
INSERT INTO LOCATION (uuid, first_letter, upper, upper_short, lower, lower_short, row_top, row_middle, row_bottom, detail_title, floor_label, floor, mapfloor, display_as_map, access) VALUES ('frm-loc-hall', 'F', 'Forum Palais Wien', 'FPW', 'Festsaal', 'FS', 'Festsaal', 'Plenary hall', 'Ground floor', 'Festsaal', 'Ground floor', 0, 0, 0, 1);
INSERT INTO LOCATION (uuid, first_letter, upper, upper_short, lower, lower_short, row_top, row_middle, row_bottom, detail_title, floor_label, floor, mapfloor, display_as_map, access) VALUES ('frm-loc-library', 'L', 'Forum Palais Wien', 'FPW', 'Library', 'LIB', 'Library', 'Roundtable room', 'First floor', 'Library', 'First floor', 1, 1, 0, 1);

-- PERSON: panellists (ismoderator = 1)
-- Panellist Anna Huber
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, meg_table_image_full_url, meg_basic_detail_image_full_url, ismoderator, access) VALUES ('frm-per-huber', 'H', 'Anna Huber', 'Anna Huber', 'Anna', 'Huber', 'Director', 'Sample Forum', 1, 'Anna Huber', 'Director, Sample Forum', '<p>Anna Huber has chaired the forum since 2021.</p>', 'frm-per-huber', 'Austria', 'http://127.0.0.1:8085/assets/forum/images/speaker_huber.png', 'http://127.0.0.1:8085/assets/forum/images/speaker_huber.png', 1, 1);
-- Panellist Samuel Adeyemi
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, ismoderator, access) VALUES ('frm-per-adeyemi', 'A', 'Samuel Adeyemi', 'Samuel Adeyemi', 'Samuel', 'Adeyemi', 'Economist', 'Lagos Policy Lab', 0, 'Samuel Adeyemi', 'Economist, Lagos Policy Lab', '<p>Samuel Adeyemi researches trade between cities.</p>', 'frm-per-adeyemi', 'Nigeria', 1, 1);
-- Panellist Ingrid Dahl
INSERT INTO PERSON (uuid, first_letter, full_name, title, first_name, last_name, position, company, recommended, row_top, row_bottom, description, contact_detail, country, ismoderator, access) VALUES ('frm-per-dahl', 'D', 'Ingrid Dahl', 'Ingrid Dahl', 'Ingrid', 'Dahl', 'Mayor', 'City of Tromsdal', 0, 'Ingrid Dahl', 'Mayor, City of Tromsdal', '<p>Ingrid Dahl made her city car-free in five years.</p>', 'frm-per-dahl', 'Norway', 1, 1);

-- MODERATOR: people of each session, by category (speaker, moderator, organizer)
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('frm-ses-opening', 'frm-per-huber', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('frm-ses-cities', 'frm-per-dahl', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('frm-ses-cities', 'frm-per-huber', 'moderator', 2);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('frm-ses-trade', 'frm-per-adeyemi', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('frm-ses-panel', 'frm-per-adeyemi', 'speaker', 1);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('frm-ses-panel', 'frm-per-dahl', 'speaker', 2);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('frm-ses-panel', 'frm-per-huber', 'moderator', 3);
INSERT INTO MODERATOR (sessionuuid, person, category, moderator_order) VALUES ('frm-ses-closing', 'frm-per-huber', 'speaker', 1);

-- SESSION: sessions over two days
-- Opening of the Forum: 2027-12-08 09:30-10:30 Festsaal, Plenary
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, documents, track_uuid, track_title, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('frm-ses-opening', 'SES-OPENING', 'O', 'Opening of the Forum', 'Opening of the Forum', 'Festsaal', 1828220400000, '2027-12-08', 1828254600000, '09:30', 1828220400000, '2027-12-08', 1828258200000, '10:30', 'Plenary', '<p>Welcome and the questions of this year''s forum.</p>', NULL, 'speaker;frm-per-huber', 'Anna Huber', 'frm-loc-hall', 'Festsaal', 'frm-doc-programme', 'frm-trk-plenary', 'Plenary', 'Sample Forum 2027 - Opening of the Forum, 2027-12-08 09:30-10:30, Festsaal', 'Plenary', 0, 1, 1, 0, 1);
-- Cities without Cars: 2027-12-08 11:00-12:00 Festsaal, Plenary
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, moderator_titles, location, location_title, track_uuid, track_title, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('frm-ses-cities', 'SES-CITIES', 'C', 'Cities without Cars', 'Cities without Cars', 'Festsaal', 1828220400000, '2027-12-08', 1828260000000, '11:00', 1828220400000, '2027-12-08', 1828263600000, '12:00', 'Talk', '<p>How Tromsdal took back its streets.</p>', NULL, 'speaker;frm-per-dahl,moderator;frm-per-huber', 'Ingrid Dahl, Anna Huber', 'Anna Huber', 'frm-loc-hall', 'Festsaal', 'frm-trk-plenary', 'Plenary', 'Sample Forum 2027 - Cities without Cars, 2027-12-08 11:00-12:00, Festsaal', 'Talk', 0, 2, 1, 0, 1);
-- Roundtable: Trade between Cities: 2027-12-08 14:00-15:30 Library, Roundtables
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, track_uuid, track_title, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('frm-ses-trade', 'SES-TRADE', 'R', 'Roundtable: Trade between Cities', 'Roundtable: Trade between Cities', 'Library', 1828220400000, '2027-12-08', 1828270800000, '14:00', 1828220400000, '2027-12-08', 1828276200000, '15:30', 'Roundtable', '<p>Twelve seats; first come, first served.</p>', NULL, 'speaker;frm-per-adeyemi', 'Samuel Adeyemi', 'frm-loc-library', 'Library', 'frm-trk-round', 'Roundtables', 'Sample Forum 2027 - Roundtable: Trade between Cities, 2027-12-08 14:00-15:30, Library', 'Roundtable', 0, 100, 0, 0, 1);
-- Panel: The Next Ten Years: 2027-12-09 09:30-10:30 Festsaal, Plenary
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, moderator_titles, location, location_title, track_uuid, track_title, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('frm-ses-panel', 'SES-PANEL', 'P', 'Panel: The Next Ten Years', 'Panel: The Next Ten Years', 'Festsaal', 1828306800000, '2027-12-09', 1828341000000, '09:30', 1828306800000, '2027-12-09', 1828344600000, '10:30', 'Panel', '<p>What cities will have to decide before 2037.</p>', NULL, 'speaker;frm-per-adeyemi,speaker;frm-per-dahl,moderator;frm-per-huber', 'Samuel Adeyemi, Ingrid Dahl, Anna Huber', 'Anna Huber', 'frm-loc-hall', 'Festsaal', 'frm-trk-plenary', 'Plenary', 'Sample Forum 2027 - Panel: The Next Ten Years, 2027-12-09 09:30-10:30, Festsaal', 'Panel', 0, 3, 0, 0, 1);
-- Roundtable: Housing: 2027-12-09 11:00-12:00 Library, Roundtables
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, location, location_title, track_uuid, track_title, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('frm-ses-housing', 'SES-HOUSING', 'R', 'Roundtable: Housing', 'Roundtable: Housing', 'Library', 1828306800000, '2027-12-09', 1828346400000, '11:00', 1828306800000, '2027-12-09', 1828350000000, '12:00', 'Roundtable', '<p>Open discussion, no panel.</p>', NULL, 'frm-loc-library', 'Library', 'frm-trk-round', 'Roundtables', 'Sample Forum 2027 - Roundtable: Housing, 2027-12-09 11:00-12:00, Library', 'Roundtable', 0, 100, 0, 0, 1);
-- Closing of the Forum: 2027-12-09 12:00-13:00 Festsaal, Plenary
INSERT INTO SESSION (uuid, external_id, first_letter, title, row_top, row_bottom, start_day_epoch, start_day, start_time_epoch, start_time, end_day_epoch, end_day, end_time_epoch, end_time, type, description, parent, moderator, people_titles, location, location_title, track_uuid, track_title, sharing_content, session_type, session_order, rank, recommended, preview_session, access) VALUES ('frm-ses-closing', 'SES-CLOSING', 'C', 'Closing of the Forum', 'Closing of the Forum', 'Festsaal', 1828306800000, '2027-12-09', 1828350000000, '12:00', 1828306800000, '2027-12-09', 1828353600000, '13:00', 'Plenary', NULL, NULL, 'speaker;frm-per-huber', 'Anna Huber', 'frm-loc-hall', 'Festsaal', 'frm-trk-plenary', 'Plenary', 'Sample Forum 2027 - Closing of the Forum, 2027-12-09 12:00-13:00, Festsaal', 'Plenary', 0, 100, 0, 0, 1);

-- DOCUMENT: documents; those in no documents column make the documents list
-- Forum Programme (pdf), linked from the opening session
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, access) VALUES ('frm-doc-programme', 'DOC-PROGRAMME', 'F', 'Forum Programme', 'Forum Programme', 'PDF', 'forum-programme.pdf', 'http://127.0.0.1:8085/assets/forum/documents/forum-programme.pdf', '<p>Both days with all rooms.</p>', 'pdf', 1, 1);
-- Getting to the Palais (pdf)
INSERT INTO DOCUMENT (uuid, external_id, first_letter, title, row_top, row_bottom, file, file_full_url, description, filetype, recommended, access) VALUES ('frm-doc-travel', 'DOC-TRAVEL', 'G', 'Getting to the Palais', 'Getting to the Palais', 'PDF', 'getting-there.pdf', 'http://127.0.0.1:8085/assets/forum/documents/getting-there.pdf', '<p>Underground, tram and parking.</p>', 'pdf', 0, 1);

-- CONTACT_DETAIL: contact details of people (uuid = the owner's uuid)
INSERT INTO CONTACT_DETAIL (uuid, address, zip, city, country, website, phone, email) VALUES ('frm-per-huber', 'Ringstrasse 1', '1010', 'Wien', 'Austria', 'https://forum.example.com', '+43 1 5550100;work', 'anna.huber@forum.example.com;work');

-- EVENT_NEWS: news
-- 2027-10-01 general news
INSERT INTO EVENT_NEWS (uuid, title, pub_date, description, summary, link, read) VALUES ('frm-nws-registration', 'Registration is open', '1822341600000', 'Register for the roundtables.', '<p>Seats in the Festsaal are free; the roundtables need a registration.</p>', 'https://forum.example.com/news/registration', 0);
-- 2027-11-15 general news
INSERT INTO EVENT_NEWS (uuid, title, pub_date, description, summary, link, read) VALUES ('frm-nws-programme', 'Programme published', '1826233200000', 'Both days online.', '<p>The full programme of both days is online.</p>', 'https://forum.example.com/news/programme', 0);

-- SHORTEST_PATH: no rows: the forum has no floor maps

COMMIT;
